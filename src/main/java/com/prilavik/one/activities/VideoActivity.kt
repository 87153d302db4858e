/*
 * Plays an HLS stream, whose address comes from the launching intent, full screen, and adds a
 * token fetched from the server to the stream URL before preparing it. The player is created and
 * released at different lifecycle points depending on API level. The window, position and autoplay
 * flag are kept in fields and in the saved-instance bundle so a new player resumes where the old
 * one stopped. Every time that state is saved (on release, error, pause or end), the position is
 * reported to the server in whole seconds. After an error, the refresh button prepares the source
 * again at the saved position.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.util.showToast
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlin.math.max

class VideoActivity : PrilavikActivity(), PlayerControlView.VisibilityListener, Player.Listener {
    companion object {
        const val EXTRA_VIDEO_URL = "com.prilavik.one.VideoActivity.EXTRA_VIDEO_URL"
        const val EXTRA_VIDEO_ID = "com.prilavik.one.VideoActivity.EXTRA_VIDEO_ID"
        /**
         * One meter is shared by every instance of this activity. It is attached as the transfer
         * listener of the HTTP data source, so it sees all bytes downloaded.
         */
        private val bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(PrilavikOne.instance)
    }

    /**
     * onPlayerError sets this to true. initializePlayer then prepares the source again on a player
     * that already exists.
     */
    private var refreshVisible: Boolean = false
    private var player: ExoPlayer? = null
    /**
     * Holds the last second the server accepted. It changes only on a successful response, so a
     * failed report is retried on the next save unless the position rounds to the same second.
     */
    private var lastReportedSecond: Long = 0
    /**
     * Copied from the player's playWhenReady on release and restored from the bundle, so a paused
     * video stays paused after recreation.
     */
    private var shouldAutoPlay = true
    private val dataSourceFactory: DefaultHttpDataSource.Factory by lazy {
        DefaultHttpDataSource.Factory().setUserAgent(
            Util.getUserAgent(this, "MediaApp")
        ).setTransferListener(bandwidthMeter)
    }
    private val mainHandler: Handler by lazy { Handler() }
    private val decorView: View by lazy { window.decorView }
    private val hideUiRunnable = Runnable { hideSystemUi() }
    /**
     * Lazy, so the intent extra is read and parsed only when the stream is first prepared.
     */
    private val videoUrl: Uri by lazy { Uri.parse(intent.getStringExtra(EXTRA_VIDEO_URL)) }
    private val videoId: String by lazy { intent.getStringExtra(EXTRA_VIDEO_ID) }

    //For remembering player state
    private var resumeWindow = -1
    /**
     * Together with resumeWindow equal to -1, this means no saved position. While resumeWindow is
     * -1, the seek is skipped and prepare resets to the start.
     */
    private var resumePosition = C.TIME_UNSET

    private fun setRefreshVisible(visible: Boolean) {
        refreshVisible = visible
        findViewById<ImageButton>(R.id.refresh_button).visibility =
            if (refreshVisible) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before the bundle is read, so only a restored state can turn autoplay off.
        shouldAutoPlay = true

        setContentView(R.layout.activity_video)

        findViewById<PlayerView>(R.id.video_player).requestFocus()
        findViewById<PlayerView>(R.id.video_player).setControllerVisibilityListener(this)
        findViewById<ImageButton>(R.id.back_button).setOnClickListener { onBackPressed() }

        findViewById<ImageButton>(R.id.refresh_button).setOnClickListener { initializePlayer() }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ProgressBar>(R.id.buffering).indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.video_buffering_color),
                PorterDuff.Mode.SRC_IN
            )
        }

        // These keys must match the ones written in onSaveInstanceState.
        savedInstanceState?.let {
            resumeWindow = it.getInt("RESUME_WINDOW")
            resumePosition = it.getLong("RESUME_POSITION")
            shouldAutoPlay = it.getBoolean("SHOULD_AUTO_PLAY")
        }
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        // Sticky immersive mode: a swipe shows the bars only briefly, and they hide again without
        // a callback.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onStart() {
        super.onStart()
        // Above M, the player lives from onStart to onStop. At or below M, onResume and onPause
        // create and release it instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer()
        }
        hideSystemUi()
    }

    override fun onResume() {
        super.onResume()
        // On newer APIs this still creates a player when none exists when the activity resumes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer()
        }
    }

    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer()
        }
        mainHandler.removeCallbacks(hideUiRunnable)
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("RESUME_WINDOW", resumeWindow)
        outState.putLong("RESUME_POSITION", resumePosition)
        outState.putBoolean("SHOULD_AUTO_PLAY", shouldAutoPlay)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys the activity does not consume go to the player view, so its controller can handle
        // them.
        return super.dispatchKeyEvent(event) || findViewById<PlayerView>(R.id.video_player).dispatchKeyEvent(
            event
        )
    }

    private fun initializePlayer() {
        val firstTime = player == null

        if (firstTime) {
            val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(this, adaptiveTrackSelectionFactory)

            player = ExoPlayer.Builder(this).setTrackSelector(trackSelector).build()
            player?.addListener(this)
            findViewById<PlayerView>(R.id.video_player).setPlayer(player)
            player?.playWhenReady = shouldAutoPlay
        }

        // After an error (refreshVisible), the existing player is seeked and prepared again
        // instead of being rebuilt.
        if (firstTime || refreshVisible) {
            player?.let {
                if (resumeWindow != -1) {
                    it.seekTo(resumeWindow, resumePosition)
                }

                // Runs on the main thread and suspends during the token request, so the player and
                // views are touched on the UI thread.
                launch(UI) {
                    val tokenResult = HttpHelper.get("video/token")
                    // The player may have been released while the token was requested.
                    if (player !== it) return@launch

                    val videoGetUrlBuilder =
                        videoUrl.buildUpon()

                    // If the token request fails, the stream URL is used without a token instead
                    // of aborting.
                    if (tokenResult is ApiSuccess) {
                        videoGetUrlBuilder.appendQueryParameter(
                            "token",
                            tokenResult.obj.getString("token")
                        )
                    }

                    val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                    // A saved position is kept rather than reset to the start.
                    it.prepare(
                        mediaSource.createMediaSource(
                            MediaItem.fromUri(videoGetUrlBuilder.build())
                        ), resumeWindow == -1, false
                    )
                }
            }
            // Hidden right away, even though preparation finishes later inside the coroutine.
            setRefreshVisible(false)
        }
    }

    private fun releasePlayer() {
        player?.let {
            // State must be read before release, because the player is discarded afterwards.
            savePlayerState()
            shouldAutoPlay = it.playWhenReady
            it.release()
            player = null
        }
    }

    private fun savePlayerState() {
        player?.let {
            resumeWindow = it.currentWindowIndex
            // A negative position is clamped to 0, so the saved value and the reported seconds are
            // never negative.
            resumePosition = max(0L, it.currentPosition)
        }
        // Each save also triggers a progress report, so release, errors, pausing and reaching the
        // end all report.
        startProgressTracking()
    }

    override fun onPlayerError(error: PlaybackException) {
        showToast(this, R.string.video_general_error)
        // The refresh button is shown so the user can retry. initializePlayer then re-prepares at
        // the position saved here.
        setRefreshVisible(true)
        savePlayerState()
    }

    override fun onVisibilityChange(visibility: Int) {
        // The back button shows and hides with the playback controller, because the visibility
        // constant is passed straight through.
        findViewById<ImageButton>(R.id.back_button).visibility = visibility
    }

    // Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        findViewById<ProgressBar>(R.id.buffering).visibility =
            if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        // The screen is kept on only while ready and playing. Buffering and idle clear the flag
        // without saving, while a paused ready state and the end save progress as well.
        when (playbackState) {
            Player.STATE_BUFFERING, Player.STATE_IDLE -> window.clearFlags(FLAG_KEEP_SCREEN_ON)
            Player.STATE_READY -> if (playWhenReady) {
                window.addFlags(FLAG_KEEP_SCREEN_ON)
            } else {
                stopKeepScreenOn()
            }
            Player.STATE_ENDED -> {
                stopKeepScreenOn()
            }
        }
    }

    private fun stopKeepScreenOn() {
        savePlayerState()
        window.clearFlags(FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Started with the default dispatcher, so it runs off the main thread. For example,
     * resumePosition 12499 ms rounds to 12 s and 12500 ms rounds to 13 s. The post is skipped when
     * the rounded value equals lastReportedSecond.
     */
    private fun startProgressTracking() = launch {
        val progressInSeconds = Math.round((resumePosition.toDouble() / 1000.0))

        if (progressInSeconds != lastReportedSecond) {
            val progressResponse =
                HttpHelper.post("video/progress/$videoId/$progressInSeconds", silent = true)

            if (progressResponse.response?.isSuccessful == true) {
                lastReportedSecond = progressInSeconds
            }
        }
    }

    /**
     * These listener callbacks are left empty. Only state changes and errors are acted on.
     */
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }
}

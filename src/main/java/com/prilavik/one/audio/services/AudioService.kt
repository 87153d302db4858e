/*
 * Plays audio in the background through an ExoPlayer wrapped in audio-focus handling, and exposes
 * it to clients through a MediaSession. onCreate builds the session, a controller whose callback
 * reacts to playback states, and a MediaSessionConnector that sends prepare-from-URI requests to
 * UriPlaybackPreparer and reads queue metadata through QueueNavigator. Each playback state the
 * service did not publish itself rebuilds the now-playing notification. Playing or buffering moves
 * the service to the foreground, and other states move it out of the foreground. While playing, a
 * coroutine republishes the state every 500 ms with the current position, marked so the callback
 * skips these updates.
 */
package com.prilavik.one.audio.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.prilavik.one.R
import com.prilavik.one.audio.playback.focus.AudioFocusExoPlayer
import java.util.Random
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

/** Service that manages audio playback in the background. Connects to MediaSession.
 * We also take care of creating, updating and removing the notification when playing a media file in the background
 */
class AudioService : MediaBrowserServiceCompat() {

    //---------------------------------
    //  Services
    //---------------------------------
    // Platform notification manager
    private val platformNotificationManager: NotificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }


    //---------------------------------
    //  Attributes
    //---------------------------------
    // Actions we add to the notification
    private val playAction: NotificationCompat.Action by lazy { NotificationCompat.Action(R.drawable.exo_controls_play, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)) }
    /**
     * Only one of the play and pause actions goes on a notification, chosen by the playback state.
     * Their intents go through MediaButtonReceiver, which forwards them to the session as media
     * button events.
     */
    private val pauseAction: NotificationCompat.Action by lazy { NotificationCompat.Action(R.drawable.exo_controls_pause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)) }
    /**
     * Used as the cancel-button intent of the media-style notification.
     */
    private val stopPendingIntent: PendingIntent by lazy { MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP) }

    // Audio attributes for exoplayer which will play the music
    private val audioAttributes = AudioAttributesCompat.Builder().setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).setUsage(AudioAttributesCompat.USAGE_MEDIA).build()

    // The exoPlayer...
    private val exoPlayer: ExoPlayer by lazy {

        // Passed to AudioFocusExoPlayer so it can request and abandon focus for the media
        // attributes above.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val basePlayer = ExoPlayer.Builder(this,
            DefaultRenderersFactory(this))
            .setTrackSelector(DefaultTrackSelector(this))
            .setLoadControl(DefaultLoadControl()).build()

        // The session connector and the preparer both drive this wrapper, not the base player.
        val player = AudioFocusExoPlayer(audioAttributes, audioManager, basePlayer)

        player.addListener(object : Player.Listener {
            // These overrides do nothing.
            override fun onLoadingChanged(flag: Boolean) {}
            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

            // When a track ends, the player is paused and rewound, so the next play starts again
            // from the beginning.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    player.playWhenReady = false
                    player.seekTo(0)
                }
            }

            override fun onShuffleModeEnabledChanged(flag: Boolean) {
            }

            override fun onTracksChanged(tracks: Tracks) {
            }

            override fun onRepeatModeChanged(value: Int) {
            }

            override fun onPlayerError(error: PlaybackException) {
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            }

            override fun onPositionDiscontinuity(value: Int) {
            }

        })

        // The player is built lazily, on first access, which happens in onCreate when the
        // connector is set up.
        player
    }

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Keeps the controller that owns the registered ControllerCallback.
     */
    private var mediaController: MediaControllerCompat? = null
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManagerCompat
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * True after startForeground. The non-playing branch uses it to demote the service and update
     * the notification only once per playback run.
     */
    private var inBackground: Boolean = false

    /**
     * The periodic position-update coroutine. It is non-null only while the state is
     * STATE_PLAYING.
     */
    private var playbackJob: Job? = null

    override fun onCreate() {
        super.onCreate()

        // Null when the package has no launch activity. Otherwise, tapping the notification opens
        // this activity through the session activity.
        val sessionIntent = packageManager?.getLaunchIntentForPackage(packageName)
        val sessionActivityPendingIntent = PendingIntent.getActivity(this, 0, sessionIntent, 0)

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(sessionActivityPendingIntent)
            isActive = true
        }

        // Publishing the token lets MediaBrowser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        mediaController = MediaControllerCompat(this, mediaSession).apply {
            registerCallback(ControllerCallback())
        }

        notificationManager = NotificationManagerCompat.from(this)
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)

        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            val userAgent = Util.getUserAgent(this@AudioService, "PlayerClient")
            // The preparer later sets request headers on this same factory instance, so they apply
            // to every source built from it.
            val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent);
            val playbackPreparer = UriPlaybackPreparer(exoPlayer, dataSourceFactory);
            setPlayer(exoPlayer)
            setPlaybackPreparer(playbackPreparer)

            // Supplies each queue item's description from the window tag that UriPlaybackPreparer
            // attaches.
            setQueueNavigator(QueueNavigator(mediaSession))
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Swiping the app's task away stops the service, which then reaches onDestroy.
        stopSelf()
    }

    override fun onDestroy() {
        // The update job is cancelled first so that no tick reads the player or writes to the
        // session after they are released below.
        playbackJob?.cancel()
        becomingNoisyReceiver.unregister()
        exoPlayer.release()
        mediaSession.isActive = false
        mediaSession.release()
    }

    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // Returns a single playable item whose id is a new random integer on every call.
        val mediaItem = MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder()
                .setMediaId(Random().nextInt().toString())
                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        result.sendResult(listOf(mediaItem))
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, bundle: Bundle?): BrowserRoot {
        // Every client gets the same root, with no extras.
        return BrowserRoot("empty_root_id", null)
    }

    // Removes the foreground notification
    private fun removeNowPlayingNotification() {
        // The true argument also removes the notification shown with startForeground.
        stopForeground(true)
    }

    //---------------------------------
    //  Media controller callback
    //---------------------------------
    private inner class ControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state == null) {
                return
            }

            val currentState = state.state
            val extras = state.extras
            // Ticks from the playback job carry the ByMe extra. Without this return, every 500 ms
            // tick would rebuild the notification and restart the job.
            if (extras != null && extras.containsKey("ByMe")){
                return
            }

            val notification =
                    if (currentState == PlaybackStateCompat.STATE_NONE) {
                        // A null notification in the non-playing branch means the notification is
                        // removed instead of updated.
                        null
                    } else {

                        // Create notification channel for Android Oreo (i.e. API version 26)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && platformNotificationManager.getNotificationChannel("com.prilavik.one.NOW_PLAYING_CHANNEL") == null) {
                            val name = getString(R.string.audio_notification_channel_name)
                            val descriptionText = getString(R.string.audio_notification_channel_description)
                            val importance = NotificationManager.IMPORTANCE_LOW
                            val channel = NotificationChannel("com.prilavik.one.NOW_PLAYING_CHANNEL", name, importance).apply {
                                description = descriptionText
                            }
                            platformNotificationManager.createNotificationChannel(channel)
                        }

                        // A separate controller reads back the session activity set in onCreate,
                        // to use as the notification's tap intent.
                        val mController = MediaControllerCompat(this@AudioService, mediaSession.sessionToken)

                        // Compact view index 0 refers to the single play or pause action added
                        // below.
                        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle().setCancelButtonIntent(stopPendingIntent)
                                .setMediaSession(this@AudioService.sessionToken)
                                .setShowActionsInCompactView(0)
                                .setShowCancelButton(true)
                        // Playing or buffering shows pause. Any other state, such as paused or
                        // stopped, shows play.
                        val notificationBuilder = NotificationCompat.Builder(this@AudioService, "com.prilavik.one.NOW_PLAYING_CHANNEL")
                                .addAction(if (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING) pauseAction else playAction)
                                .setContentIntent(mController.sessionActivity)
                                .setContentTitle(getString(R.string.audio_notification_title, getString(R.string.app_name)))
                                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                                .setOnlyAlertOnce(true)
                                .setSmallIcon(R.drawable.ic_prilavik_notification)
                                .setStyle(mediaStyle)
                                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        notificationBuilder.build()
                    }

            when {
                // Covers paused, stopped, error, none and every other state that is neither
                // playing nor buffering.
                currentState != PlaybackStateCompat.STATE_PLAYING && currentState != PlaybackStateCompat.STATE_BUFFERING -> {
                    playbackJob?.cancel()
                    becomingNoisyReceiver.unregister()

                    if (inBackground) {
                        // With false, the notification stays while the service leaves the
                        // foreground. notify with the same id 55784 then replaces it with the
                        // play-action version.
                        stopForeground(false)
                        if (notification != null) {
                            notificationManager.notify(55784, notification)
                        } else {
                            removeNowPlayingNotification()
                        }
                        inBackground = false
                    }
                    playbackJob = null
                }
                else -> {

                    becomingNoisyReceiver.register()
                    // Uses the same id 55784 as the notify call, so the paused and playing
                    // notifications replace each other instead of stacking.
                    startForeground(55784, notification)
                    inBackground = true

                    // Only STATE_PLAYING starts ticks. Buffering clears the job, because the
                    // position is not advancing.
                    playbackJob = if (currentState == PlaybackStateCompat.STATE_PLAYING) {

                        // The builder copies the incoming state, so each tick keeps its actions
                        // and speed and changes only the position.
                        val stateBuilder = PlaybackStateCompat.Builder(state);

                        // A running update job is replaced, so ticks publish this state's builder
                        playbackJob?.cancel()
                        val dataFetcher = launch(UI) {
                            while (true) {
                                // Publishes the live position with the original speed. For
                                // example, 3 s of playback produces six updates.
                                mediaSession.setPlaybackState(stateBuilder.setState(currentState, exoPlayer.currentPosition, state.playbackSpeed).build())
                                delay(500)
                            }
                        }

                        // This marker makes the callback's early return recognise self-published
                        // states.
                        var playerState = Bundle()
                        playerState.putInt("ByMe", 1)

                        stateBuilder.setExtras(playerState);

                        // The launched job becomes the new playbackJob.
                        dataFetcher;

                    } else {
                        // Any earlier tick job stops while buffering.
                        playbackJob?.cancel()
                        null
                    }

                    // Make sure that the media session is active
                    mediaSession.isActive = true
                }
            }
        }


    }

    /**
     * Looks up each timeline window's tag to describe queue items for the session.
     */
    private class QueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {
        private val window = Timeline.Window()
        /**
         * The cast depends on every media item carrying a MediaDescriptionCompat tag, as
         * UriPlaybackPreparer sets. Any other tag would throw ClassCastException.
         */
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat =
            player.currentTimeline.getWindow(windowIndex, window).tag as MediaDescriptionCompat
    }
}

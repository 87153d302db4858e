/*
 * Shows a video's thumbnail as a full-width element and opens the video player activity on click
 * once the hosting activity has reported a playing state. initViews inflates the layout, wires the
 * click handler and subscribes to the activity's play-state notifications, while bindData loads
 * the resolved thumbnail URL through PicassoManager. The listener sets the playing flag and the
 * click handler reads it. The flag starts false, so clicks do nothing until the activity first
 * reports true, and it stays false when the context is not a PrilavikActivity.
 */
package com.prilavik.one.views

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.prilavik.one.R
import com.prilavik.one.activities.VideoActivity
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.util.showToast
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.VideoElement

/**
 * Displays a video thumbnail that opens the video player when clicked
 */
class VideoField(context: Context, videoControl: VideoElement,
    cloudApplication: AppDefinition,
    viewModel: ViewModel?
) : ElementView<VideoElement>(context, cloudApplication, videoControl, viewModel), ControlView {

    /**
     * Assigned in initViews; bindData reads it, so bindData must run after initViews or the
     * lateinit access throws.
     */
    private lateinit var thumbnail: ImageView

    /** Whether clicks open the video; also controls the play icon's alpha */
    private var playing = false

    /**
     * Holds the exact lambda instance passed to addPlayStateListener; it stays null when the
     * context is not a PrilavikActivity.
     */
    private var playStateListener: ((Boolean) -> Unit)? = null

    init {
        fullWidthLayoutFlag = true
    }

    override fun initViews() {
        View.inflate(context, R.layout.app_video_field, this)

        thumbnail = findViewById(R.id.video_thumbnail)

        setOnClickListener {
            if (playing) {
                // Bindings are resolved at click time rather than in bindData, so the intent
                // carries the view model's current values.
                val videoUrl = viewModel.resolveBindings(oneControl.url)
                if (videoUrl.isNullOrBlank()) {
                    showToast(context, R.string.video_could_not_find_url)
                } else {
                    // The thumbnail URL and video id go into the intent as resolved; only the
                    // video URL is checked for blank.
                    val thumbnailUrl = viewModel.resolveBindings(oneControl.thumbnailUrl)
                    val videoId = viewModel.resolveBindings(oneControl.videoId)
                    val intent = Intent(context, VideoActivity::class.java).apply {
                        putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_URL", videoUrl)
                        putExtra("com.prilavik.one.VideoActivity.EXTRA_THUMBNAIL_URL", thumbnailUrl)
                        putExtra("com.prilavik.one.VideoActivity.EXTRA_VIDEO_ID", videoId)
                    }
                    context.startActivity(intent)
                }
            }
        }

        val activity = context as? PrilavikActivity
        if (activity != null) {
            val playIcon = findViewById<ImageView>(R.id.video_play_icon)
            // The icon is fully opaque while playing, otherwise 0.467 × 255 = 119.085, which is
            // truncated to an imageAlpha of 119.
            val callback = { playing: Boolean ->
                this.playing = playing
                val alpha = if (playing) 255f else 0.467f * 255
                playIcon.imageAlpha = alpha.toInt()
            }
            activity.addPlayStateListener(callback)
            playStateListener = callback
        }
    }

    override fun bindData() {
        // A null thumbnail URL or a blank resolved URL leaves the thumbnail unchanged.
        val url = oneControl.thumbnailUrl
        if (url != null) {
            val resolvedUrl = viewModel.resolveBindings(url)
            if (!resolvedUrl.isNullOrBlank()) {
                PicassoManager.display(thumbnail, resolvedUrl)
            }
        }
    }

}

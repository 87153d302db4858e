/*
 * Builds the audio element's row in initViews and links it to playback in two directions. Button
 * and seek bar touches go to the PlaybackViewModel, while LiveData from the connection and the
 * model drive the button state, its icon, the buffering spinner, the seek bar and the time text.
 * Times arrive in milliseconds and are shown in whole seconds. bindData then gives the model its
 * current item.
 */
package com.prilavik.one.audio.ui.view

import android.content.ComponentName
import android.content.Context
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.audio.services.AudioService
import com.prilavik.one.audio.session.MediaSessionConnection
import com.prilavik.one.audio.session.PlaybackViewModel
import com.prilavik.one.control.AudioElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ControlView
import com.prilavik.one.views.ElementView

/**
 * Shows an audio element as a play/pause button, a seek bar and the remaining time. Playback runs
 * in [AudioService] through the shared [MediaSessionConnection]; the [PlaybackViewModel] passes on
 * only the state of this element's own URL.
 */
class AudioView(context: Context, cloudApplication: AppDefinition,
    audioControl: AudioElement,
    viewModel: ViewModel?
) : ElementView<AudioElement>(context, cloudApplication, audioControl, viewModel), ControlView {

    /**
     * The application context keeps the shared connection from holding on to this view's activity.
     */
    private val mediaSessionConnection = MediaSessionConnection.getInstance(
            context.applicationContext, ComponentName(context, AudioService::class.java))

    private val playbackViewModel = PlaybackViewModel(audioControl, mediaSessionConnection)

    private lateinit var playButton: ImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var timeText: TextView
    private lateinit var bufferingView: ProgressBar

    init {
        fullWidthLayoutFlag = true
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun initViews() {
        View.inflate(context, R.layout.app_audio_field, this)

        playButton = findViewById(R.id.audio_play_button)
        seekBar = findViewById(R.id.audio_seek_bar)
        timeText = findViewById(R.id.audio_time_text)
        bufferingView = findViewById(R.id.audio_buffering)

        // The transport controls exist only once the browser is connected to the service.
        playButton.isEnabled = false
        seekBar.isEnabled = false
        playButton.setOnClickListener { playbackViewModel.playOrPause() }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress changes are ignored while dragging; the seek happens once, when the touch
            // ends.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            // While seeking is true the position observer leaves the thumb alone, so playback
            // updates do not pull it back under the finger.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playbackViewModel.seeking.value = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                playbackViewModel.seekTo(seekBar.progress)
                playbackViewModel.seeking.value = false
            }
        })

        // The view's context must be a LifecycleOwner or this cast throws; the observers below
        // stop with that owner's lifecycle.
        val owner = context as LifecycleOwner
        mediaSessionConnection.connected.observe(owner, Observer {
            // A null connection state counts as not connected.
            playButton.isEnabled = it == true
        })
        playbackViewModel.playing.observe(owner, Observer { playing ->
            playButton.setImageResource(if (playing == true) R.drawable.exo_controls_pause else R.drawable.exo_controls_play)
            // Seeking moves the session's current media, so only the playing item may seek.
            seekBar.isEnabled = playing == true
        })
        playbackViewModel.buffering.observe(owner, Observer {
            bufferingView.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        // The seek bar counts whole seconds, as PlaybackViewModel.seekTo takes them.
        playbackViewModel.duration.observe(owner, Observer {
            // Example: a duration of 185000 ms sets max to 185; a null or 0 duration leaves the
            // previous max.
            if (it != null && it > 0) seekBar.max = (it / 1000).toInt()
        })
        playbackViewModel.position.observe(owner, Observer {
            // Example: a position of 62500 ms puts the thumb at 62, with the fraction dropped.
            if (it != null && playbackViewModel.seeking.value != true) seekBar.progress = (it / 1000).toInt()
        })
        playbackViewModel.remainingTime.observe(owner, Observer {
            // formatElapsedTime takes seconds, so 125000 ms left is passed as 125 and shown as two
            // minutes five seconds.
            if (it != null) timeText.text = DateUtils.formatElapsedTime(it / 1000)
        })
    }

    override fun bindData() {
        // The element's bound data becomes the model's current item each time the view is bound.
        playbackViewModel.currentItem.value = viewModel
    }
}

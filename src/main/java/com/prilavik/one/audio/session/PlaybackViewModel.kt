/*
 * Narrows the shared session's metadata and playback state to the current item, then derives
 * duration, position, remaining time and the playing and buffering flags from them. Two mediators
 * run again whenever either the session or currentItem changes. They pass a value through only
 * when the item's URL, resolved from oneControl.url, parses to the same Uri as the session's media
 * URI. playOrPause uses the same comparison to choose between toggling the loaded media and
 * starting the item's URL.
 */
package com.prilavik.one.audio.session

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.control.AudioElement

class PlaybackViewModel(private val oneControl: AudioElement, private val mediaSessionConnection: MediaSessionConnection) : ViewModel() {
    /**
     * Setting this re-runs both URL comparisons, so the derived values either follow the new item
     * or stop tracking the session.
     */
    val currentItem = MutableLiveData<com.prilavik.one.viewmodel.ViewModel>()
    /**
     * Receives only non-null metadata that matches the current item, and keeps whatever it held
     * before when the URLs differ.
     */
    private val metadata = MediatorLiveData<MediaMetadataCompat>().apply {
        addSource(mediaSessionConnection.metadata, MetadataObserver(this))
        addSource(currentItem, CurrentItemMetadataObserver(this))
    }

    /**
     * Set to null when the URLs differ, which turns playing and buffering false while position
     * keeps its last value.
     */
    private val playbackState = MediatorLiveData<PlaybackStateCompat>().apply {
        addSource(currentItem, CurrentItemStateObserver(this))
        addSource(mediaSessionConnection.playbackState, PlaybackStateObserver(this))
    }

    /**
     * Gives null for a null metadata value, and otherwise the duration in milliseconds.
     */
    val duration: LiveData<Long> = Transformations.map(metadata) {
        if (it != null) {
            it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
        } else null
    }

    /**
     * Holds the last known position so that a null playback state does not reset the shown
     * position to zero.
     */
    private var lastPosition: Long = 0

    val position = Transformations.map(playbackState) { pbState ->
        if (pbState != null) {
            lastPosition = pbState.position
        }
        return@map lastPosition
    }

    /**
     * Duration minus position, for example 180000 − 45000 gives 135000 ms, and it is recomputed
     * when either one changes.
     */
    val remainingTime = MediatorLiveData<Long>().apply {
        addSource(duration, DurationObserver(this))
        addSource(position, PositionObserver(this))
    }

    val playing = MediatorLiveData<Boolean>().apply {
        addSource(playbackState, PlayingObserver(this))
    }

    val buffering = MediatorLiveData<Boolean>().apply {
        addSource(playbackState, BufferingObserver(this))
    }

    val seeking = MutableLiveData<Boolean>()

    /**
     * Both URLs can be null, for example a blank item URL with no media loaded, and that counts as
     * a match and takes the toggle branch.
     */
    fun playOrPause() {
        val desiredUrl = currentItem.value?.resolveBindings(oneControl.url)?.nullIfBlank()?.let {
            Uri.parse(it)
        }
        val activeUrl = mediaSessionConnection.metadata.value?.bundle?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.let {
            Uri.parse(it)
        }
        val transportControls = mediaSessionConnection.transportControls
        // On a match, a playing or buffering state sends pause. Otherwise play is sent when the
        // actions include ACTION_PLAY, or ACTION_PLAY_PAUSE while paused; the infix and binds
        // tighter than != and && tighter than ||. With no playback state value nothing is sent.
        if (desiredUrl == activeUrl) {
            // May be paused or playing
            mediaSessionConnection.playbackState.value?.let { playbackState ->
                if (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING) {
                    transportControls.pause()
                } else if (playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L || playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                    transportControls.play()
                }
            }
        } else {
            // A blank item URL sends nothing, so starting an item without a URL has no effect.
            currentItem.value?.resolveBindings(oneControl.url)?.nullIfBlank()?.let {
                transportControls.playFromUri(
                        Uri.parse(it),
                        null
                )
            }
        }
    }

    fun seekTo(seconds: Int) {
        // Seconds are widened to Long before scaling, so 90 becomes 90000 ms without Int overflow.
        mediaSessionConnection.transportControls.seekTo(seconds * 1000L)
    }



    /**
     * Returns early when the item or the metadata is null, and assigns only when the URLs match
     * and the value differs, so observers get no repeated emissions.
     */
    private fun pickMetadata(target: MutableLiveData<MediaMetadataCompat>, item: com.prilavik.one.viewmodel.ViewModel?, mediaMetadata: MediaMetadataCompat?) {
        if (item == null) return
        if (mediaMetadata == null) return
        val desiredUrl = item.resolveBindings(oneControl.url)?.nullIfBlank()?.let {
            Uri.parse(it)
        }
        val activeUrl = mediaMetadata.bundle?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.let {
            Uri.parse(it)
        }
        if (desiredUrl == activeUrl && target.value != mediaMetadata) {
            target.value = mediaMetadata
        }
    }

    /**
     * Compares against the session's current metadata rather than anything in the state, so a
     * state that arrives before its metadata is judged against the previous media URI.
     */
    private fun pickPlaybackState(target: MutableLiveData<PlaybackStateCompat>, item: com.prilavik.one.viewmodel.ViewModel?, playbackState: PlaybackStateCompat?) {
        if (item == null) return
        val desiredUrl = item.resolveBindings(oneControl.url)?.nullIfBlank()?.let {
            Uri.parse(it)
        }
        val activeUrl = mediaSessionConnection.metadata.value?.bundle?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.let {
            Uri.parse(it)
        }
        if (desiredUrl == activeUrl) {
            target.value = playbackState
        } else {
            target.value = null
        }
    }

    /**
     * Session metadata changed, so it is checked again against the current item.
     */
    private inner class MetadataObserver(private val mediator: MediatorLiveData<MediaMetadataCompat>) : Observer<MediaMetadataCompat> {
        override fun onChanged(mediaMetadata: MediaMetadataCompat?) {
            pickMetadata(mediator, currentItem.value, mediaMetadata)
        }
    }

    /**
     * The item changed, so the session's latest metadata is checked again against it.
     */
    private inner class CurrentItemMetadataObserver(private val mediator: MediatorLiveData<MediaMetadataCompat>) : Observer<com.prilavik.one.viewmodel.ViewModel> {
        override fun onChanged(item: com.prilavik.one.viewmodel.ViewModel?) {
            pickMetadata(mediator, item, mediaSessionConnection.metadata.value)
        }
    }


    /**
     * The item changed, so the session's latest playback state is checked again against it.
     */
    private inner class CurrentItemStateObserver(private val mediator: MediatorLiveData<PlaybackStateCompat>) : Observer<com.prilavik.one.viewmodel.ViewModel> {
        override fun onChanged(item: com.prilavik.one.viewmodel.ViewModel?) {
            pickPlaybackState(mediator, item, mediaSessionConnection.playbackState.value)
        }
    }

    private inner class PlaybackStateObserver(private val mediator: MediatorLiveData<PlaybackStateCompat>) : Observer<PlaybackStateCompat> {
        override fun onChanged(playbackState: PlaybackStateCompat?) {
            pickPlaybackState(mediator, currentItem.value, playbackState)
        }
    }

    /**
     * Writes only when the flag changes, and a null state counts as not playing.
     */
    private class PlayingObserver(private val mediator: MediatorLiveData<Boolean>) : Observer<PlaybackStateCompat> {
        override fun onChanged(playbackState: PlaybackStateCompat?) {
            val isPlaying = (playbackState?.state == PlaybackStateCompat.STATE_PLAYING)
            if (mediator.value != isPlaying) {
                mediator.value = isPlaying
            }
        }
    }

    private class BufferingObserver(private val mediator: MediatorLiveData<Boolean>) : Observer<PlaybackStateCompat> {
        override fun onChanged(playbackState: PlaybackStateCompat?) {
            // States that carry the extras key "ByMe" are skipped, which leaves buffering at its
            // previous value.
            if (playbackState?.extras?.containsKey("ByMe") == true) {
               return
            }
            val isBuffering = (playbackState?.state == PlaybackStateCompat.STATE_BUFFERING)
            if (mediator.value != isBuffering) {
                mediator.value = isBuffering
            }
        }
    }

    private fun computeRemainingTime(target: MutableLiveData<Long>, newDuration: Long?, newPosition: Long?) {
        // Skips when the duration is negative or either value is missing, and remainingTime then
        // keeps its last value.
        if (newDuration != null && newDuration >= 0 && newPosition != null) {
            target.value = newDuration - newPosition
        }
    }

    private inner class DurationObserver(private val mediator: MediatorLiveData<Long>) : Observer<Long> {
        override fun onChanged(newDuration: Long?) {
            computeRemainingTime(mediator, newDuration, position.value)
        }
    }

    /**
     * Position changed, so it is paired with the latest duration.
     */
    private inner class PositionObserver(private val mediator: MediatorLiveData<Long>) : Observer<Long> {
        override fun onChanged(newPosition: Long?) {
            computeRemainingTime(mediator, duration.value, newPosition)
        }
    }

}

/**
 * A blank URL counts as no URL.
 */
private fun String.nullIfBlank(): String? = if (isBlank()) null else this

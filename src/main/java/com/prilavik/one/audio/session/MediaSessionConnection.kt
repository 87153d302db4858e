/*
 * Connects to a media browser service when built and publishes three LiveData values: the
 * connection flag, the session's playback state and its metadata. They start at false,
 * EMPTY_PLAYBACK_STATE and NOTHING_PLAYING. Once the browser connects, the connection callback
 * builds a media controller from the session token and registers a controller callback, which
 * forwards later changes and replaces null with the placeholders. transportControls reads that
 * controller, so it works only after a successful connection, and getInstance shares a single
 * instance.
 */
package com.prilavik.one.audio.session

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {

    /**
     * Values are posted rather than set, so reading .value right after construction can still give
     * null until the main thread delivers the post.
     */
    val connected = MutableLiveData<Boolean>().apply { postValue(false) }
    val playbackState = MutableLiveData<PlaybackStateCompat>().apply { postValue(EMPTY_PLAYBACK_STATE) }
    val metadata = MutableLiveData<MediaMetadataCompat>().apply { postValue(NOTHING_PLAYING) }

    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)



    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    /**
     * Declared after mediaBrowserConnectionCallback so that the callback is already initialised
     * when it is passed in, and connect() starts connecting as soon as the object exists.
     */
    private val mediaBrowser = MediaBrowserCompat(
            context,
            serviceComponent,
            mediaBrowserConnectionCallback,
            null
    ).apply { connect() }

    /**
     * Assigned only in onConnected, so reading it earlier, for example through transportControls,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat


    private inner class MediaBrowserConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            connected.postValue(true)
        }

        override fun onConnectionSuspended() {
            connected.postValue(false)
        }

        override fun onConnectionFailed() {
            connected.postValue(false)
        }
    }


    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
            metadata.postValue(mediaMetadata ?: NOTHING_PLAYING)
        }

        /**
         * A destroyed session is reported like a suspended connection, so connected becomes false.
         */
        override fun onSessionDestroyed() {
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }

    }

    companion object {
        @Volatile
        private var instance: MediaSessionConnection? = null

        /**
         * The volatile read skips the lock once an instance exists, and later calls return that
         * instance and ignore their arguments.
         */
        fun getInstance(context: Context, serviceComponent: ComponentName) =
            instance ?: synchronized(this) {
                instance ?: MediaSessionConnection(context, serviceComponent)
                    .also { instance = it }
            }
    }

}

/**
 * Published until the session reports a state of its own: nothing loaded, position 0.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
        .build()

/**
 * Published while the session has no media: no media URI, so no item matches it.
 */
val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
        .build()

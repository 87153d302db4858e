package com.prilavik.one.audio

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession

/**
 * Stands in for Android's media session service, which Robolectric leaves out: a controller's transport
 * calls reach the session's own callback, and the session's metadata and queue reach its controllers.
 * Tests that use it name these shadows in their @Config.
 */
object SessionRelay {
    private var session: MediaSession? = null
    private var queue: List<MediaSession.QueueItem>? = null
    private val controllers = mutableListOf<MediaController>()

    /** Calls the session's binder stub as the service would, so the session's handler runs the callback. */
    private fun send(name: String, vararg args: Pair<Class<*>, Any?>) {
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        val types = arrayOf<Class<*>>(String::class.java, Int::class.java, Int::class.java) + args.map { it.first }
        stub.javaClass.getMethod(name, *types).apply { isAccessible = true }.invoke(stub, "com.prilavik.one", Process.myPid(), Process.myUid(), *args.map { it.second }.toTypedArray())
    }

    @Implements(MediaSession::class)
    class Session : ShadowMediaSession() {
        @RealObject lateinit var real: MediaSession

        @Implementation
        protected fun setMetadata(metadata: MediaMetadata?) {
            session = real
            controllers.forEach { Shadow.extract<ShadowMediaController>(it).executeOnMetadataChanged(metadata) }
        }

        @Implementation
        protected fun setQueue(items: List<MediaSession.QueueItem>?) {
            session = real
            queue = items
        }
    }

    @Implements(MediaController::class)
    class Controller : ShadowMediaController() {
        @RealObject lateinit var real: MediaController

        @Implementation
        override fun __constructor__(context: Context, token: MediaSession.Token) {
            super.__constructor__(context, token)
            controllers.add(real)
        }

        @Implementation
        protected fun getQueue() = queue
    }

    @Implements(MediaController.TransportControls::class)
    class Transport {
        @Implementation
        protected fun pause() = send("onPause")

        @Implementation
        protected fun seekTo(position: Long) = send("onSeekTo", Long::class.java to position)

        @Implementation
        protected fun playFromUri(uri: Uri, extras: Bundle?) = send("onPlayFromUri", Uri::class.java to uri, Bundle::class.java to extras)
    }
}

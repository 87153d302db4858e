/*
 * Hands each posted object to every lambda subscriber through one task on the main looper's
 * Handler.
 */
package com.prilavik.one.common.bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hands messages to the subscribers registered at the time, on the main thread.
 */
object MessageBus {
    private val subscribers = CopyOnWriteArraySet<(Any) -> Unit>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun subscribe(subscriber: (Any) -> Unit) {
        subscribers.add(subscriber)
    }

    fun unsubscribe(subscriber: (Any) -> Unit) {
        subscribers.remove(subscriber)
    }

    fun post(message: Any) {
        // Subscribers are read when the task runs, not when post is called.
        handler.post {
            for (subscriber in subscribers) {
                subscriber(message)
            }
        }
    }
}

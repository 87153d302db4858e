/*
 * Starts chat work on GlobalScope, by default on CommonPool. Jobs started through
 * launchChatJobSync all share one mutex, so their bodies never overlap.
 */
package com.prilavik.one.chat.service

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.sync.Mutex
import kotlinx.coroutines.experimental.sync.withLock
import kotlin.coroutines.experimental.CoroutineContext

/**
 * Starts ChatService's background jobs; launchChatJobSync runs its jobs one at a time.
 */
internal object ServiceHelper {
    private val chatJobLock = Mutex()

    fun launch(context: CoroutineContext = CommonPool, block: suspend CoroutineScope.() -> Unit): Job =
        GlobalScope.launch(context, block = block)

    /**
     * The lock is taken inside the launched job, so the caller is never blocked; only the block
     * runs under the lock.
     */
    fun launchChatJobSync(block: suspend CoroutineScope.() -> Unit): Job =
        launch { chatJobLock.withLock { block() } }
}

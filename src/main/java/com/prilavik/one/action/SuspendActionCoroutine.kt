package com.prilavik.one.action

import kotlinx.coroutines.experimental.CoroutineScope

/**
 * Wraps a suspend function so that it runs with a [CoroutineScope] receiver.
 * The result of the suspend function is returned to the caller.
 */
internal class SuspendActionCoroutine(
    val block: suspend () -> Any?
){
    /**
     * Set only through create; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var scope: CoroutineScope

    /**
     * Returns a new wrapper sharing the same block; this instance's scope is left as it was.
     */
    fun create(scope: CoroutineScope): SuspendActionCoroutine{
        val coroutine = SuspendActionCoroutine(block)
        coroutine.scope = scope
        return coroutine
    }

    suspend fun runSuspend(scope: CoroutineScope): Any? {
        return create(scope).block()
    }
}

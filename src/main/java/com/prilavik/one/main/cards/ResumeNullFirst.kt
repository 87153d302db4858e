package com.prilavik.one.main.cards

import kotlin.coroutines.experimental.Continuation

/**
 * Adapts a continuation to a no-arg callback that resumes it with null.
 */
private class ResumeNullFirst(private val continuation: Continuation<Any?>) : () -> Unit {
    override fun invoke() {
        runCallback()
    }

    fun runCallback() {
        continuation.resume(null)
    }
}

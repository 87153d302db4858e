/*
 * Adapts Twilio's CallbackListener to lambdas: each callback hands its argument to the matching
 * lambda, and errors are dropped unless onError is given.
 */
package com.prilavik.one.chat.conversation2

import com.twilio.chat.CallbackListener
import com.twilio.chat.ErrorInfo

/**
 * A Twilio CallbackListener built from two lambdas.
 */
class ChatCallbackListener<T>(
    private val onError: (ErrorInfo) -> Unit = {},
    private val onSuccess: (T) -> Unit
) : CallbackListener<T>() {
    override fun onSuccess(result: T) = onSuccess.invoke(result)

    override fun onError(errorInfo: ErrorInfo) = onError.invoke(errorInfo)
}

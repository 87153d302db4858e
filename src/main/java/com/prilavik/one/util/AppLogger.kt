/*
 * Forwards app messages to Android's Log at debug, info, warning or error level; each level method
 * returns Log's own result.
 */
package com.prilavik.one.util

import android.util.Log

object AppLogger {
    fun logLoggedInUser(userInfo: String) {
        // Written at debug level under the fixed tag Logger.
        val message = "Logged in user: $userInfo"
        Log.d("Logger", message)
    }

    fun logInfo(tag: String, message: String?, ex: Exception?): Int {
        return Log.i(tag, message)
    }

    fun logWarning(tag: String, message: String?, ex: Exception?): Int {
        return Log.w(tag, message)
    }

    fun logError(tag: String, message: String?, ex: Exception?): Int {
        return Log.e(tag, message)
    }
}

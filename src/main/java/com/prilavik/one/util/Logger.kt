/*
 * Every public logging method differs only in the Android priority it passes to write: DEBUG for
 * debug, d and log, INFO for info, i and logInfo, WARN for warn and warning, ERROR for error, e
 * and logError, and ASSERT for critical. An explicit tag wins over className when both are given.
 * write builds the text once and sends it both to logcat and, with the tag prefixed, to LogSender,
 * so the two outputs carry the same message.
 */
package com.prilavik.one.util

import android.util.Log
import com.prilavik.one.viewmodel.LogSender

/**
 * App-wide logging: writes to logcat and to the LogSender buffer that "send logs" shares.
 * The tag defaults to the class name, then to "PrilavikOne".
 */
object Logger {
    /**
     * Fallback tag when a caller passes neither tag nor className.
     */
    private const val DEFAULT_TAG = "PrilavikOne"

    @JvmStatic @JvmOverloads
    fun debug(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.DEBUG, message, throwable, tag ?: className)

    @JvmStatic
    fun d(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.DEBUG, message, throwable, tag ?: className)

    /** Form with `exception =` as the throwable's name. */
    @JvmStatic
    fun d(message: String?, exception: Throwable?, tag: String?) = write(Log.DEBUG, message, exception, tag)

    @JvmStatic @JvmOverloads
    fun log(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.DEBUG, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun info(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.INFO, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun i(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.INFO, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun logInfo(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.INFO, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun warn(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.WARN, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun warning(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.WARN, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun error(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.ERROR, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun e(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.ERROR, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun logError(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.ERROR, message, throwable, tag ?: className)

    @JvmStatic @JvmOverloads
    fun critical(message: String?, throwable: Throwable? = null, tag: String? = null, className: String? = null) =
        write(Log.ASSERT, message, throwable, tag ?: className)

    private fun write(level: Int, message: String?, throwable: Throwable?, tag: String?) {
        val logTag = tag ?: DEFAULT_TAG
        // A throwable's stack trace goes on its own line after the message, e.g. "Sync failed"
        // with an exception becomes "Sync failed\n" plus the trace; a null message counts as
        // empty.
        val text = if (throwable != null) "${message ?: ""}\n${Log.getStackTraceString(throwable)}" else message ?: ""
        Log.println(level, logTag, text)
        // The LogSender copy carries the tag inline, e.g. "[PrilavikOne] Sync failed", because
        // LogSender.log takes only a level and the text.
        LogSender.log(level, "[$logTag] $text")
    }
}

/** Top-level forms of [Logger.log] and [Logger.logError]. */
fun log(message: String?, throwable: Throwable? = null, tag: String? = null) = Logger.log(message, throwable, tag)

/**
 * Like the top-level log, this passes no className, so a missing tag means the default tag.
 */
fun logError(message: String?, throwable: Throwable? = null, tag: String? = null) = Logger.logError(message, throwable, tag)

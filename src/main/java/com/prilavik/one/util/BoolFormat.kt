package com.prilavik.one.util

/**
 * Text for boolean values in the log header.
 */
object BoolFormat {
    /** "yes", "no", or "unknown" for null. */
    @JvmStatic
    fun format(value: Boolean?): String = when (value) {
        true -> "yes"
        false -> "no"
        null -> "unknown"
    }

    /** "on", "off", or "not set" for null. */
    @JvmStatic
    fun formatSetting(value: Boolean?): String = when (value) {
        true -> "on"
        false -> "off"
        null -> "not set"
    }
}

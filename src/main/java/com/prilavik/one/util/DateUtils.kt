package com.prilavik.one.util

import android.util.Patterns
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date, number and text helpers shared by fields, cards and chat. Server dates are ISO 8601
 * ("2018-05-03T12:34:56", optionally with fraction and zone).
 */
object DateUtils {
    /** Format of date values stored in view models. */
    @JvmField
    val VALUE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    /** Timestamp format sent to the server and written in logs. */
    @JvmField
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    private val isoPatterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd"
    )

    @JvmStatic
    fun hasText(value: String?): Boolean = value != null && value.isNotBlank()

    @JvmStatic
    fun isNotEmpty(value: String?): Boolean = value != null && value.isNotEmpty()

    @JvmStatic
    fun isValidUrl(url: String?): Boolean = url != null && Patterns.WEB_URL.matcher(url).matches()

    /**
     * Parses an ISO 8601 date; null for null or unreadable text.
     */
    @JvmStatic
    fun parse(value: String?): Date? {
        if (value == null || value.isBlank()) return null
        // "Z" becomes "+0000", "+01:00" becomes "+0100", and fractions are cut to milliseconds.
        var text = value.trim().replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        text = text.replace(Regex("(\\.\\d{3})\\d+"), "$1")
        for (pattern in isoPatterns) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US)
                format.isLenient = false
                return format.parse(text) ?: continue
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        return null
    }

    /**
     * Parses an ISO date, or else text in [pattern] (a SimpleDateFormat pattern).
     */
    @JvmStatic
    @JvmOverloads
    fun parseDate(value: String?, pattern: String? = null): Date? {
        parse(value)?.let { return it }
        if (value == null || pattern == null || pattern.length < 2) return null
        return try {
            SimpleDateFormat(pattern, Locale.getDefault()).parse(value)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Formats a date for display. [format] is a SimpleDateFormat pattern or one of the short codes
     * "d" (short date), "t" (short time), "g" (short date and time); null gives the medium date.
     */
    @JvmStatic
    fun formatDate(date: Date, format: String?): String = when (format) {
        null -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
        "d" -> DateFormat.getDateInstance(DateFormat.SHORT).format(date)
        "t" -> DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        "g" -> DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
        else -> try {
            SimpleDateFormat(format, Locale.getDefault()).format(date)
        } catch (e: IllegalArgumentException) {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
        }
    }

    /**
     * While editing (focused) the number is plain, e.g. "1234.5"; otherwise it is grouped in the
     * device locale, e.g. "1,234.5".
     */
    @JvmStatic
    fun formatNumber(number: Double, editing: Boolean): String =
        if (editing) DecimalFormat("0.##########", java.text.DecimalFormatSymbols(Locale.US)).format(number)
        else NumberFormat.getNumberInstance().apply { maximumFractionDigits = 10 }.format(number)
}

fun hasText(value: String?): Boolean = DateUtils.hasText(value)

package com.prilavik.one.util

import android.graphics.Typeface
import java.util.Date

/**
 * The app's typefaces (platform families standing for the app's fonts) and chat date text.
 */
object TextUtils {
    @JvmField
    val OPEN_SANS_LIGHT: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)

    @JvmField
    val OPEN_SANS_REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmField
    val OPEN_SANS_SEMIBOLD: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    @JvmField
    val SOURCE_SANS_PRO_REGULAR: Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

    /** [format] is a short code: "d" short date, "t" short time, "g" both. */
    @JvmStatic
    fun quickDateTranslate(date: Date, format: String): String = DateUtils.formatDate(date, format)

    @JvmStatic
    fun parseDate(value: String?): Date? = DateUtils.parse(value)
}

/*
 * Gives Java and Kotlin callers the regular typeface from TextUtils.
 */
package com.prilavik.one.util

import android.graphics.Typeface

object FontManager {
    @JvmStatic
    val regularTypeface: Typeface
        get() = TextUtils.OPEN_SANS_REGULAR
}

/*
 * Extension helpers that apply a text appearance on any API level, then set a line-spacing
 * multiplier and a typeface on a TextView.
 */
package com.prilavik.one.util

import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import androidx.annotation.DimenRes
import androidx.annotation.StyleRes
import com.prilavik.one.image.ImageUtils

fun TextView.setTextAppearanceCompat (resId: Int) {
    // API 23 and below use the deprecated overload that takes a context.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        setTextAppearance(context, resId)
    } else {
        this.setTextAppearance(resId)
    }
}

fun TextView.setTextStyle(@StyleRes style: Int, @DimenRes lineSpacing: Int, font: Typeface) {
    setTextAppearanceCompat(style)
    // Extra spacing is 0, so only the multiplier from the resource scales line height.
    setLineSpacing(0f, ImageUtils.getFloatResource(lineSpacing))
    typeface = font
}

/*
 * Builds the login screens' window background as a vertical gradient from the top color to the
 * bottom color.
 */
package com.prilavik.one.account

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.prilavik.one.R

/**
 * The window background of the login screens: a top-to-bottom gradient.
 */
object BackgroundFactory {
    /**
     * Each call creates a new drawable, with both colors read from the given context's resources.
     */
    @JvmStatic
    fun create(context: Context): Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            ContextCompat.getColor(context, R.color.login_background_top),
            ContextCompat.getColor(context, R.color.login_background_bottom)
        )
    )
}

/*
 * Fills the view with light gray and centers a white-tinted placeholder icon that shrinks with the
 * view and is hidden once the view is too small.
 */
package com.prilavik.one.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils

class PlaceholderView @JvmOverloads constructor(
        context: Context,
        set: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(
        context, set, defStyleAttr
) {
    companion object {
        private const val PLACEHOLDER_ICON_SMALL_DP = 30
        private const val PLACEHOLDER_ICON_LARGE_DP = 50
    }

    // Make sure icon scales with size to a point
    private val placeholderIconSmall = ImageUtils.dpToPx(PLACEHOLDER_ICON_SMALL_DP)
    private val placeholderIconLarge = ImageUtils.dpToPx(PLACEHOLDER_ICON_LARGE_DP)
    /**
     * The icon is drawn only while the view's smaller side is at least the large size, and shrinks
     * below full size once that side is under this total.
     */
    private val placeholderIconTotal = placeholderIconSmall + placeholderIconLarge

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPlaceholderIcon(canvas)
    }

    private fun drawPlaceholderIcon(canvas: Canvas) {
        canvas.drawColor(0xFFF7F7F7.toInt())

        val iconSize =
                Math.min(Math.min(width, height), placeholderIconTotal).takeIf { it >= placeholderIconLarge } ?: return
        VectorDrawableCompat.create(context.resources, R.drawable.image_placeholder, context.theme)?.apply {
            val sizeDiff = placeholderIconTotal - iconSize
            // Width shrinks by the shortfall and height by that amount scaled by the aspect ratio:
            // sizes of 30 and 50 px, a 60 px side and a 100 by 80 drawable give 80 by 64.
            val width = intrinsicWidth - sizeDiff
            val height = intrinsicHeight - Math.round(intrinsicHeight.toFloat() / intrinsicWidth * sizeDiff)

            // The local width and height shadow the view's, so getWidth and getHeight are used for
            // centering.
            val left = Math.round(getWidth() / 2f - width / 2)
            val top = Math.round(getHeight() / 2f - height / 2)
            setBounds(left, top, left + width, top + height)
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            draw(canvas)
        }
    }
}

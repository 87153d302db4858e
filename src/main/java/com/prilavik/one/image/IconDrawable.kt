/*
 * Either delegates drawing to a wrapped resource drawable or, with no inner drawable, paints a
 * tinted circle with the icon name's initial in white. The stored width and height serve as the
 * intrinsic size, and tint, alpha and color filter go both to the inner drawable and to the paint
 * used for the circle.
 */
package com.prilavik.one.image

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.prilavik.one.PrilavikOne
import com.prilavik.one.control.Image

/**
 * An icon drawn at a size set with [setSize]: either a drawable resource, or a built-in icon of an
 * image control, shown as a filled circle with the icon name's first letter.
 */
class IconDrawable private constructor(private val inner: Drawable?, private val iconName: String?) : Drawable() {

    /**
     * Starts at the inner drawable's intrinsic size, which Android reports as -1 when it has none,
     * or at the default action icon size when there is no inner drawable.
     */
    private var width = inner?.intrinsicWidth ?: ImageUtils.defaultActionIconSize
    private var height = inner?.intrinsicHeight ?: ImageUtils.defaultActionIconSize
    private var color = Color.DKGRAY
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        setBounds(0, 0, width, height)
        invalidateSelf()
    }

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        if (inner != null) {
            // The inner drawable gets this drawable's bounds on each draw, so it follows setSize
            // or any later setBounds.
            inner.bounds = bounds
            inner.draw(canvas)
            return
        }
        // Half the shorter side: bounds of 48 by 32 give a radius of 16 and, below, a text size of
        // 16.
        val radius = Math.min(bounds.width(), bounds.height()) / 2f
        paint.color = color
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
        val letter = iconName?.trim()?.firstOrNull()?.toUpperCase()?.toString() ?: return
        paint.color = Color.WHITE
        paint.textSize = radius
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline to center the glyph: ascent -12 and descent 3 put it 4.5 pixels below center.
        canvas.drawText(letter, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    override fun setTintList(tint: ColorStateList?) {
        inner?.let { DrawableCompat.setTintList(it, tint) }
        color = tint?.defaultColor ?: Color.DKGRAY
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        inner?.alpha = alpha
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        inner?.colorFilter = colorFilter
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        /** The built-in icon of an image control; null when it names none. */
        @JvmStatic
        fun fromImageControl(image: Image): IconDrawable? =
                if (image.hasImage()) IconDrawable(null, image.icon) else null

        /** A drawable resource as an icon. */
        @JvmStatic
        fun create(@DrawableRes resId: Int): IconDrawable? =
                ContextCompat.getDrawable(PrilavikOne.instance, resId)?.let { IconDrawable(DrawableCompat.wrap(it).mutate(), null) }
    }
}

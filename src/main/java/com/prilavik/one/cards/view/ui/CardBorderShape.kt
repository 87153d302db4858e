/*
 * Paints a header background with one reused paint: a rectangle over the whole shape in the fill
 * color, then a strip borderWidth high along the bottom in the border color.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.shapes.Shape
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils

/**
 * Background of a group card's header: a filled area with a darker border line along its bottom.
 */
class CardBorderShape(context: Context) : Shape() {
    private val fillColor = ContextCompat.getColor(context, R.color.card_group_background)
    private val borderColor = ContextCompat.getColor(context, R.color.card_group_border)
    private val borderWidth = ImageUtils.dpToPx(2).toFloat()
    private val paint = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }

    /**
     * The paint handed in is ignored, so the drawable's own paint settings have no effect here.
     */
    override fun draw(canvas: Canvas, ignored: Paint) {
        paint.color = fillColor
        canvas.drawRect(0f, 0f, width, height, paint)
        paint.color = borderColor
        // This is drawn after the fill, so the strip covers the bottom of it.
        canvas.drawRect(0f, height - borderWidth, width, height, paint)
    }
}

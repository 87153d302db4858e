/*
 * Draws the corner badge of an important card. onResize rebuilds a path that runs as a thin strip
 * along the top edge and widens into a triangle at the right corner. draw fills that path with the
 * colour read from resources, then writes a bold white "!" over the triangle.
 */
package com.prilavik.one.cards.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.Shape;

import com.prilavik.one.R;
import com.prilavik.one.image.ImageUtils;

/**
 * A shape used to draw the badge of cards marked as important.
 */

public class ImportantBadgeShape extends Shape {
    private static final float textSize = ImageUtils.dpToPx(11);
    private static final float cutWidth = ImageUtils.dpToPx(28);
    private static final float badgeHeight = ImageUtils.dpToPx(21);
    private static final float cornerInset = ImageUtils.dpToPx(4);
    private final int badgeColor;
    private final Paint paint = new Paint();
    private final Path path = new Path();

    public ImportantBadgeShape(Context context) {
        badgeColor = androidx.core.content.ContextCompat.getColor(context, R.color.colorImportantCardSlimline);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @Override
    protected void onResize(float width, float height) {
        super.onResize(width, height);

        // onResize can run again whenever the size changes, so the path is cleared first;
        // otherwise the old outline would stay in the path next to the new one.
        path.reset();
        path.moveTo(width, 0);
        path.lineTo(width, 0 + badgeHeight + cornerInset);
        path.lineTo(width - cutWidth, 0 + cornerInset);
        path.lineTo(0, 0 + cornerInset);
        path.lineTo(0, 0);
        path.close();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Both the fill and the text use the shape's own paint; the paint passed in is not read.
        this.paint.setColor(badgeColor);
        canvas.drawPath(path, this.paint);

        this.paint.setColor(Color.WHITE);
        this.paint.setTextSize(textSize);
        // The x value is the mean of the triangle's corner x values w, w and w - cutWidth, less
        // half the glyph width: with w = 100 and cutWidth = 28 the mean is (200 + 72) / 3 ≈ 90.7.
        canvas.drawText("!",
                (getWidth() * 2 + (getWidth() - cutWidth)) / 3 - this.paint.measureText("!") / 2,
                badgeHeight / 3 + this.paint.measureText("!") * 1.5f,
                this.paint);
    }
}

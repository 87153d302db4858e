package com.prilavik.one.image

import android.graphics.Bitmap
import com.prilavik.one.PrilavikOne
import com.squareup.picasso.Transformation

/**
 * Scales a loaded picture down so that its longer side is at most [maxSize]; smaller pictures are
 * kept as they are.
 */
private fun limitSize(source: Bitmap, maxSize: Int): Bitmap {
    if (source.width <= maxSize && source.height <= maxSize) {
        return source
    }
    val size = ImageUtils.computeScaledSize(source.width, source.height, maxSize)
    val result = Bitmap.createScaledBitmap(source, size.width, size.height, true)
    if (result != source) {
        source.recycle()
    }
    return result
}

/**
 * For pictures painted as a texture: keeps them within the largest texture a device draws (4096).
 */
class TextureSizeTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap = limitSize(source, 4096)

    override fun key(): String = "TextureSizeTransformation"
}

/**
 * For pictures shown in views: keeps them within the screen's longer side.
 */
class DefaultTransformation : Transformation {
    private val maxSize: Int = PrilavikOne.instance.resources.displayMetrics.let { Math.max(it.widthPixels, it.heightPixels) }

    override fun transform(source: Bitmap): Bitmap = limitSize(source, maxSize)

    override fun key(): String = "DefaultTransformation$maxSize"
}

/*
 * For a PhotoControl, initViews builds on the action row: it switches to a vertical layout,
 * inserts a picture view on top, registers a picture callback with the container and replaces the
 * click listener. The returned bitmap is scaled according to the control's imageSize, shown, and
 * written to the view model as Base64. bindData later shows that field again, loading URLs through
 * Picasso and decoding any other text as Base64, so a stored picture reappears after a rebind.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.PhotoControl
import com.prilavik.one.control.ViewElement
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.image.picker.PictureSelector
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import java.io.ByteArrayOutputStream

/**
 * An [ActionView] for banners, which also serves the photo control: a click on a [PhotoControl]
 * asks the host ([PictureSelector]) for a picture; the picture comes back through the container's
 * picture callback, is shown and stored (Base64) in the control's picture field.
 */
class BannerView(
    context: Context,
    cloudApplication: AppDefinition,
    control: ViewElement<*>,
    viewModel: ViewModel?,
    private val container: AppFieldContainer,
    actionsContext: ActionExecutor
) : ActionView(context, cloudApplication, control, viewModel, actionsContext) {

    /**
     * Null unless the control is a PhotoControl, so bindData does nothing extra for plain banners.
     */
    private var pictureView: ImageView? = null

    /** Only the view whose click asked for a picture takes the next one. */
    private var awaitingPicture = false

    override fun initViews() {
        super.initViews()
        // Plain banners stop here and keep ActionView's layout and click behaviour.
        val photoControl = oneControl as? PhotoControl ?: return

        orientation = VERTICAL
        val picture = ImageView(context)
        picture.adjustViewBounds = true
        // Index 0 puts the picture above the icon and text added by super.initViews.
        addView(picture, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        pictureView = picture

        container.registerPictureCallback(this) { bitmap ->
            if (awaitingPicture) {
                // Clearing the flag first means any further delivery is ignored until the next
                // click.
                awaitingPicture = false
                onPictureSelected(photoControl, bitmap)
            }
        }

        // Replaces the listener ActionView may have set, so a click asks for a picture instead of
        // running an action.
        setOnClickListener {
            // The container is tried first as the picture selector, then the context; without a
            // selector or an Activity the click does nothing.
            val selector = container as? PictureSelector ?: context as? PictureSelector
            val activity = context as? Activity
            if (selector != null && activity != null) {
                awaitingPicture = true
                selector.requestImage(activity, viewModel.resolveBindings(photoControl.label))
            }
        }
    }

    private fun onPictureSelected(photoControl: PhotoControl, bitmap: Bitmap) {
        // Longest-side limits in pixels; Original, as 0, turns scaling off.
        val maxSize = when (photoControl.imageSize) {
            PhotoControl.ImageSize.Small -> 320
            PhotoControl.ImageSize.Medium -> 640
            PhotoControl.ImageSize.Large -> 1280
            PhotoControl.ImageSize.Original -> 0
        }
        // Scales while keeping the aspect ratio, e.g. a 4000x3000 photo at Medium gives factor
        // 0.16 and 640x480; pictures already within the limit are kept as they are.
        val scaled = if (maxSize > 0 && Math.max(bitmap.width, bitmap.height) > maxSize) {
            val factor = maxSize.toFloat() / Math.max(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * factor),
                    Math.round(bitmap.height * factor), true)
        } else {
            bitmap
        }
        pictureView?.setImageBitmap(scaled)

        // Without a picture binding the image is only shown, not stored.
        val binding = photoControl.picture ?: return
        // PNG is used only when the extension mentions png; anything else, including null, is
        // stored as JPEG at quality 90, a value PNG ignores.
        val format = if (photoControl.extension?.contains("png", ignoreCase = true) == true)
            Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val bytes = ByteArrayOutputStream()
        scaled.compress(format, 90, bytes)
        // NO_WRAP keeps the Base64 on a single line.
        viewModel.setValue(binding, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
    }

    override fun bindData() {
        super.bindData()
        val photoControl = oneControl as? PhotoControl ?: return
        val picture = pictureView ?: return
        // A value that is not a string is treated like an empty one and leaves the picture as it
        // is.
        val value = photoControl.picture?.let { viewModel.getValue(it) } as? String
        if (value == null || value.isEmpty()) {
            return
        }
        // A value starting with http, which includes https, is loaded as an image URL; anything
        // else is read as Base64 picture data like the data onPictureSelected stores.
        if (value.startsWith("http")) {
            PicassoManager.display(picture, value)
        } else {
            try {
                val bytes = Base64.decode(value, Base64.DEFAULT)
                picture.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            } catch (e: IllegalArgumentException) {
                picture.setImageDrawable(null)
            }
        }
    }
}

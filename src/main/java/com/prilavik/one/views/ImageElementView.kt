/*
 * Builds one ImageView sized by the element's height, then on each bind picks its picture. The
 * element's own drawable comes first. Without one, the url resolved from the view model is loaded
 * through PicassoManager. When no url resolves, a placeholder vector is shown.
 */
package com.prilavik.one.views

import android.content.Context
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.prilavik.one.R
import com.prilavik.one.control.Image
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * Shows an image element: its icon, or the picture at its resolved url (the placeholder while it
 * loads or when no url resolves).
 */
class ImageElementView(
    context: Context,
    cloudApplication: AppDefinition,
    control: Image,
    viewModel: ViewModel?
) : ElementView<Image>(context, cloudApplication, control, viewModel) {

    private lateinit var imageView: ImageView

    override fun initViews() {
        imageView = ImageView(context)
        imageView.adjustViewBounds = true
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // A positive height in dp is converted to pixels; zero or less lets the image wrap its
        // content.
        val height = if (oneControl.height > 0) ImageUtils.dpToPx(oneControl.height) else LayoutParams.WRAP_CONTENT
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, height))
    }

    override fun bindData() {
        val placeholder = VectorDrawableCompat.create(resources, R.drawable.image_placeholder, context.theme)
        // The element's own image wins: no url is resolved and the placeholder goes unused.
        if (oneControl.hasImage()) {
            imageView.setImageDrawable(ImageUtils.getImageControlDrawable(oneControl))
            return
        }
        val url = oneControl.resolveUrl(viewModel)
        if (url == null) {
            imageView.setImageDrawable(placeholder)
        } else {
            PicassoManager.display(imageView, url, false, placeholder)
        }
    }
}

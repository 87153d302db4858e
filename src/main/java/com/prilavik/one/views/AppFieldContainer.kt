package com.prilavik.one.views

import android.graphics.Bitmap
import android.view.View

/**
 * A [ViewContainer] that also hosts the element views: it forwards its lifecycle to registered
 * components, hands picked pictures to [BannerView]s and caches view look-ups. Activities and the
 * micro-app screen fragment implement it; controls take it as their container.
 */
interface AppFieldContainer : ViewContainer {

    fun registerComponent(field: ElementView<*>)

    fun registerPictureCallback(pictureChooserView: BannerView, callback: (Bitmap) -> Unit)

    fun deliverBitmap(bitmap: Bitmap)

    fun findViewCached(id: Int): View?
}

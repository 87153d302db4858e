/*
 * Base activity that passes its lifecycle events, back presses, picked bitmaps and activity
 * results on to field components it tracks. Components join through registerComponent into a set
 * with weak keys, so an entry drops out once nothing else holds the component. Each lifecycle
 * override calls super first, then forwards to the components that implement the matching
 * interface. Picture callbacks are kept per BannerView, also with weak keys, and views looked up
 * by id are memoized in a map created on first use.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import com.prilavik.one.viewmodel.AppScreen
import com.prilavik.one.views.BackNavigable
import com.prilavik.one.views.BannerView
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.RefreshableField
import com.prilavik.one.views.StatefulComponent
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.image.picker.PictureSelector
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap

abstract class PrilavikActivity : com.prilavik.one.login.states.PrilavikActivity(), AppFieldContainer, PictureSelector {

    // The screen shown, for an activity that shows one (the subclass sets it, null otherwise);
    // the views and callbacks bindModel goes through
    override var containerHost: AppScreen? = null
    override val views: MutableList<View> = ArrayList()
    override val callbacks: MutableList<() -> Unit> = ArrayList()

    // Track components that has been created
    private val activeComponents = Collections.newSetFromMap(WeakHashMap<ElementView<*>, Boolean>())
    /**
     * Created by findViewCached on its first call; a null lookup is stored too, but is looked up
     * again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Track callbacks to send pictures back to, contains weak references
    private val pictureCallbacks = WeakHashMap<BannerView, (Bitmap) -> Unit>()

    override fun registerComponent(field: ElementView<*>) {
        activeComponents.add(field)

        // If we are already resumed when registering new components, call onResume
        if (field is RefreshableField) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // A component registered after onResume has run would otherwise never get
                // onResume, so it is posted to the UI thread and runs after registerComponent
                // returns.
                launch(UI) {
                    field.onResume()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activeComponents.filterIsInstance<RefreshableField>()
            .forEach { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        activeComponents.filterIsInstance<RefreshableField>()
            .forEach { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        activeComponents.filterIsInstance<StatefulComponent>()
            .forEach { it.onDestroy() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activeComponents.filterIsInstance<StatefulComponent>()
            .forEach { it.saveState(outState) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        activeComponents.filterIsInstance<StatefulComponent>()
            .forEach { it.onLowMemory() }
    }

    override fun onStart() {
        super.onStart()
        activeComponents.filterIsInstance<StatefulComponent>()
            .forEach { it.onStart() }
    }

    override fun onStop() {
        super.onStop()
        activeComponents.filterIsInstance<StatefulComponent>()
            .forEach { it.onStop() }
    }

    override fun onBackPressed() {
        // The set of weak keys has no registration order, so when several components can go back,
        // which one handles the press is not fixed.
        activeComponents.filterIsInstance<BackNavigable>()
            .find { it.canGoBack() }
            ?.let { navigable ->
                navigable.goBack()
                // Returning here skips super.onBackPressed, so the activity stays open while a
                // component consumes the press.
                return
            }

        // If we cannot navigate back, go back to the default implementation
        super.onBackPressed()
    }

    override fun registerPictureCallback(pictureChooserView: BannerView, callback: (Bitmap) -> Unit) {
        // Registering again for the same view replaces its earlier callback.
        pictureCallbacks[pictureChooserView] = callback
    }

    override fun deliverBitmap(bitmap: Bitmap) {
        // Every registered callback gets the same bitmap, whichever view asked for the picture.
        pictureCallbacks.values.forEach { callback ->
            callback(bitmap)
        }
    }

    override fun onImageReady(bitmap: Bitmap?) {
        // A null bitmap is dropped without calling any callback.
        bitmap?.let { deliverBitmap(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A true result from dispatchActivityResult means it handled the result, so super only
        // sees unhandled ones.
        if (!dispatchActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Get the view in cache or lookup the view if not yet there
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}

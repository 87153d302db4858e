/*
 * A MapView that starts itself, hands the ready map to a MapDelegate, and stops an enclosing
 * NestedScrollView from taking over touches so the map can be dragged inside scrolling content.
 */
package com.prilavik.one.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.prilavik.one.util.MapDelegate

class DelegatedMapView : MapView, OnMapReadyCallback, MapDelegate.MapDelegateHost {

    private val scrollParent
        get() = scrollParentHolder!!.value
    /**
     * Resolved on first touch: walks up the parent chain until a NestedScrollView is found or the
     * chain ends, yielding null when there is none.
     */
    private val scrollParentHolder: Lazy<NestedScrollView?>? = lazy {
        var item: View? = this
        while(item !is NestedScrollView && item?.parent != null)
            item = item?.parent as? View

        item as? NestedScrollView
    }

    private val mapDelegate = MapDelegate(this)

    override fun getMapDelegate(): MapDelegate = mapDelegate

    constructor(ctx: Context) : super(ctx) {
        // Every constructor calls onCreate with no saved state itself and then requests the map,
        // which arrives in onMapReady.
        super.onCreate(null)
        getMapAsync(this)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        super.onCreate(null)
        getMapAsync(this)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        super.onCreate(null)
        getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        mapDelegate.onMapReady(map)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> disallowParentIntercept()

            MotionEvent.ACTION_UP -> disallowParentIntercept()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun disallowParentIntercept() {
        scrollParent?.requestDisallowInterceptTouchEvent(true)
    }
}

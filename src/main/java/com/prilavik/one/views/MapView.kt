/*
 * Builds a DelegatedMapView whose GoogleMap arrives asynchronously and is kept in map. Until the
 * map arrives, drawMarkers does nothing; the ready callback then draws the first markers, and
 * every later bind redraws them. Markers come from a list of item models or, with no list, from
 * the view's own model. The view registers itself with the container and forwards each lifecycle
 * call it gets to the embedded map view.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.prilavik.one.control.MapElement
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.util.LocationPermissionsDelegate
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * The map element: a [DelegatedMapView] showing a marker per item of [MapElement.items] (or one at
 * [MapElement.latitude]/[MapElement.longitude]); tapping a marker stores its item in the
 * selected-item field. With "show current position" the host's location delegate fills in the
 * user's position. The map follows the host's lifecycle.
 */
class MapView(
    context: Context,
    cloudApplication: AppDefinition,
    control: MapElement,
    viewModel: ViewModel?,
    private val container: AppFieldContainer
) : ElementView<MapElement>(context, cloudApplication, control, viewModel), RefreshableField, StatefulComponent {

    private lateinit var mapView: DelegatedMapView
    private var map: GoogleMap? = null

    init {
        fullWidthLayoutFlag = true
    }

    override fun initViews() {
        mapView = DelegatedMapView(context)
        // Height precedence: an explicit dp height first, then a percentage of the screen height
        // when percentHeight is a number and the context is an Activity, else 200 dp. For example,
        // percentHeight 50 on a 1280 px screen gives 640 px.
        val height = when {
            oneControl.height > 0 -> ImageUtils.dpToPx(oneControl.height)
            !oneControl.percentHeight.isNaN() && context is Activity ->
                (UiUtils.getScreenHeight(context as Activity) * oneControl.percentHeight / 100).toInt()
            else -> ImageUtils.dpToPx(DEFAULT_HEIGHT_DP)
        }
        addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, height))
        container.registerComponent(this)

        // Until this callback runs, map is null and bindData draws nothing, so the markers are
        // drawn here once the map exists.
        mapView.getMapAsync { googleMap ->
            map = googleMap
            googleMap.setOnMarkerClickListener { marker ->
                val selectedItem = oneControl.selectedItem
                if (selectedItem != null) {
                    // Item markers carry their ViewModel as tag, while the single marker has none,
                    // so its title is stored instead. Returning false leaves the map's default
                    // marker handling in place.
                    viewModel.setValue(selectedItem, marker.tag ?: marker.title)
                }
                false
            }
            drawMarkers()
            val activity = context
            // A position is requested only with both the flag and a context implementing
            // HasPermissionsDelegate.
            if (oneControl.isShowCurrentPosition && activity is LocationPermissionsDelegate.HasPermissionsDelegate) {
                val delegate = LocationPermissionsDelegate.getInstance(activity as Activity)
                delegate.onMapReady(mapView)
                delegate.requestLocationForMap(mapView.getMapDelegate(), oneControl, viewModel)
            }
        }
    }

    override fun bindData() {
        drawMarkers()
    }

    private fun drawMarkers() {
        val googleMap = map ?: return
        // Clearing first keeps a redraw from stacking markers on those of the previous bind.
        googleMap.clear()
        // A null items binding, or a value that is not a List, switches to one marker from the
        // view's own model.
        val items = oneControl.items?.let { viewModel.getValue(it) } as? List<*>
        var first: LatLng? = null
        if (items != null) {
            for (item in items) {
                // Entries that are not ViewModels or lack a usable position get no marker.
                val itemModel = item as? ViewModel ?: continue
                val position = positionOf(itemModel) ?: continue
                val marker = googleMap.addMarker(MarkerOptions().position(position)
                        .title(itemModel.resolveBindings(oneControl.displayMember)))
                marker.tag = itemModel
                if (first == null) first = position
            }
        } else {
            val position = positionOf(viewModel)
            if (position != null) {
                googleMap.addMarker(MarkerOptions().position(position)
                        .title(viewModel.resolveBindings(oneControl.displayMember)))
                first = position
            }
        }
        // The camera centres on the first marker placed, at zoom 12; with no marker it stays where
        // it is.
        if (first != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, DEFAULT_ZOOM))
        }
    }

    private fun positionOf(model: ViewModel): LatLng? {
        // Both coordinates must resolve and parse as a Double: "52.5" works, while an empty or
        // non-numeric value gives no position.
        val latitude = model.resolveBindings(oneControl.latitude)?.toDoubleOrNull() ?: return null
        val longitude = model.resolveBindings(oneControl.longitude)?.toDoubleOrNull() ?: return null
        return LatLng(latitude, longitude)
    }

    override fun onResume() = mapView.onResume()

    override fun onPause() = mapView.onPause()

    override fun onStart() = mapView.onStart()

    override fun onStop() = mapView.onStop()

    override fun onDestroy() = mapView.onDestroy()

    override fun onLowMemory() = mapView.onLowMemory()

    override fun saveState(outState: Bundle) = mapView.onSaveInstanceState(outState)

    companion object {
        private const val DEFAULT_HEIGHT_DP = 200
        private const val DEFAULT_ZOOM = 12f
    }
}

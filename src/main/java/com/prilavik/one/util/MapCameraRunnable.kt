/*
 * Runnable posted to the main thread that centres a map on a fix, then turns its location layer
 * on.
 */
package com.prilavik.one.util

import android.location.Location
import com.google.android.gms.maps.model.LatLng

class MapCameraRunnable(private val mapDelegate: MapDelegate, private val location: Location) :
    Runnable {
    override fun run() {
        mapDelegate.moveCamera(location.run { LatLng(latitude, longitude) })
        mapDelegate.setLocationEnabled(true)
    }
}

package com.prilavik.one.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.MapElement
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.util.WeakHashMap
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * A utility class used to handle all permissions logic between an [Activity] and a [MapDelegate].
 * Instances are tracked in an internal cache, keyed by the [Activity] reference,
 * and created as needed via the public static factory method [getInstance].
 */
class LocationPermissionsDelegate private constructor(internal val activity: Activity) :
    LocationCallback() {

    /** Holds the cache of [LocationPermissionsDelegate] instances, keyed by [Activity] references. */
    companion object {
        /** Location permissions required by the delegate. */
        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        private val instances = WeakHashMap<Activity, LocationPermissionsDelegate>()

        /**
         * The second lookup inside the lock keeps two threads from building two delegates for one
         * Activity.
         */
        @JvmStatic
        fun getInstance(activity: Activity): LocationPermissionsDelegate =
            instances[activity]
                ?: synchronized(LocationPermissionsDelegate::class.java) {
                    instances[activity]
                        ?: LocationPermissionsDelegate(
                            activity
                        ).also { instances[activity] = it }
                }
    }

    /** Interface that the [Activity] using a [LocationPermissionsDelegate] must implement. */
    interface HasPermissionsDelegate : ActivityCompat.OnRequestPermissionsResultCallback

    /** Private class used for storing a [MapDelegate] with its [MapElement] and [ViewModel]. */
    private class PendingMapRequest(
        val mapDelegate: MapDelegate,
        val mapControl: MapElement,
        val viewModel: ViewModel
    )

    /** Location client used by the delegate. */
    internal val locationClient = LocationServices.getFusedLocationProviderClient(activity)

    /** Settings client used by the delegate. */
    private val settingsClient = LocationServices.getSettingsClient(activity)

    /** Private cache of pending requests from [MapElement] controls. */
    private val pendingRequests = mutableSetOf<PendingMapRequest>()

    /** Private cache of pending [MapDelegate] instances to disable on permission grant. */
    private val mapDelegates = mutableSetOf<MapDelegate>()

    /** Main thread handler used to enqueue runnables with. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Private flag used to track if a location settings dialog is already shown. */
    private var settingsRequested = false

    /** Private flag used to track if a permission dialog is already shown. */
    private var permissionRequestPending = false

    /**
     * Fails fast, so only activities implementing HasPermissionsDelegate can own a delegate.
     */
    init {
        if (activity !is HasPermissionsDelegate) {
            throw IllegalArgumentException("Called PermissionsDelegate Constructor from an Activity not implementing HasPermissionsDelegate.")
        }
    }

    /** Public method used to stop the location updates of this delegate and drop it from the cache; called at the activity's destroy. */
    fun stopLocationUpdates() {
        // Also stops the updates registered by SettingsResultListener.
        removeLocationCallback()
        instances.remove(activity)
    }

    /** Public method used to tie the flow of the [fetchLastLocation] to a [MapElement]. */
    fun requestLocationForMap(
        mapDelegate: MapDelegate,
        mapControl: MapElement,
        viewModel: ViewModel
    ) = launch(UI) {
        // With no fix, coordinates are written as 0.0, 0.0 and the request waits until a grant, a
        // return from app settings or onLocationResult delivers one.
        fetchLastLocation(false)?.let { location -> showLocationOnMap(location, mapDelegate, mapControl, viewModel) } ?: run {
            updateMapControlCoordinates(mapControl, 0.0, 0.0, viewModel)
            pendingRequests += PendingMapRequest(mapDelegate, mapControl, viewModel)
        }
    }

    /** Public method handling the result of a location permission request. */
    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 42 is the code used both for the permission prompt and for the app settings screen.
        if (requestCode == 42) {
            // Cleared first so a later check can prompt again.
            permissionRequestPending = false
            // If granted: get last location and execute
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // forceUpdate skips the permission check that was just answered.
                launch(UI) {
                    fetchLastLocation(true)?.let { location ->
                        deliverPendingLocations(location)
                    }
                    disableMapDelegates()
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // The denial still allows a rationale, so the user is offered the app settings
                // screen. Its return arrives in handleRequestCode with the same code.
                showPermissionRationale(
                    R.string.location_permission_rationale,
                    requestCode
                )
            } else {
                // Rationale is not allowed, so waiting maps are dropped while pendingRequests stay
                // queued.
                mapDelegates.clear()
            }
        }
    }

    /** Public method updating the [map]'s delegate, or queueing it until the permission is granted. */
    fun onMapReady(map: MapDelegate.MapDelegateHost) {
        val mapDelegate = map.mapDelegate
        // With permission, the location layer is set at once. Without it, the map waits in
        // mapDelegates and a prompt may be raised.
        if (checkLocationPermission(42)) {
            mapDelegate.setLocationEnabled(false)
        } else {
            mapDelegates += mapDelegate
        }
    }

    /** Public method handling the result of the screens started by this delegate for a result. */
    fun handleRequestCode(requestCode: Int) {
        when (requestCode) {
            42 -> {
                // Back from app settings: the check runs again and may prompt again if still
                // denied.
                if (checkLocationPermission(requestCode)) {
                    launch(UI) {
                        disableMapDelegates()
                        fetchLastLocation(true)?.let { deliverPendingLocations(it) }
                    }
                }
            }
            // 44 is the settings resolution code. Clearing the flag lets the next null location
            // trigger another settings check.
            44 -> settingsRequested = false
        }
    }

    /** Helper method for moving a [MapDelegate]'s camera to a specific [Location]. */
    private fun showLocationOnMap(
        location: Location?,
        mapDelegate: MapDelegate,
        mapControl: MapElement,
        viewModel: ViewModel
    ) {
        // location must be non-null here; coordinates are written before the camera move is
        // posted.
        updateMapControlCoordinates(mapControl, location!!.latitude, location.longitude, viewModel)
        mainHandler.post(MapCameraRunnable(mapDelegate, location))
    }

    /** Helper method for writing location [Double]s to a viewModel layer connected to a [MapElement]. */
    private fun updateMapControlCoordinates(
        mapControl: MapElement,
        latitude: Double,
        longitude: Double,
        viewModel: ViewModel
    ) = with(mapControl) {
        // Both viewModel keys must be present, else nothing is written.
        if (!currentLatitude.isNullOrEmpty() && !currentLongitude.isNullOrEmpty()) {
            viewModel.setValue(currentLatitude!!, latitude)
            viewModel.setValue(currentLongitude!!, longitude)
        }
    }

    /** Utility method for getting the last location.
     * In case it is null, it checks the location settings once so that location updates can be requested.
     */
    @SuppressLint("MissingPermission")
    internal suspend fun fetchLastLocation(forceUpdate: Boolean): Location? =
        if (forceUpdate || checkLocationPermission(42)) {
            // The listener is bound to the activity, so it is removed when the activity stops.
            suspendCoroutine<Location?> { c ->
                locationClient.lastLocation.addOnCompleteListener(activity, LocationTaskListener(c))
            }.also { location ->
                when {
                    // settingsRequested allows only one settings check at a time; it is reset only
                    // by handleRequestCode(44).
                    location == null && !settingsRequested -> {
                        settingsRequested = true
                        val builder = LocationSettingsRequest.Builder().addLocationRequest(LocationRequest.create())
                        settingsClient.checkLocationSettings(builder.build())
                            .addOnCompleteListener(activity, SettingsResultListener(this@LocationPermissionsDelegate))
                    }
                }
            }
        } else {
            // Without permission this returns null, and a permission prompt may have been raised.
            null
        }

    /** Private utility method for disabling all pending [mapDelegates] location. */
    private fun disableMapDelegates() {
        mapDelegates.forEach { it.setLocationEnabled(false) }
        mapDelegates.clear()
    }

    /** Private utility method for pushing a [Location] to the [pendingRequests]. */
    private fun deliverPendingLocations(location: Location) {
        pendingRequests.forEach { showLocationOnMap(location, it.mapDelegate, it.mapControl, it.viewModel) }
        // Cleared after delivery so each queued request is served once.
        pendingRequests.clear()
    }

    /** Private utility method for checking if the provided [Activity] has granted relevant permissions, requesting them otherwise. */
    private fun checkLocationPermission(requestCode: Int): Boolean =
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // apply leaves the flag's value unchanged. Only a call made while no prompt is pending
            // asks for permissions.
            permissionRequestPending.apply {
                if (!this) {
                    permissionRequestPending = true
                    ActivityCompat.requestPermissions(
                        activity,
                        LOCATION_PERMISSIONS,
                        requestCode
                    )
                }
            }
            // Returns false even after raising a prompt; the answer arrives later via
            // handlePermissionResult.
            false
        } else {
            true
        }

    /** Private utility method for showing [messageRes] with an option redirecting to the app settings. */
    private fun showPermissionRationale(messageRes: Int, requestCode: Int) {
        // Cancel abandons every waiting map and queued request.
        AlertDialogs.show(
            messageRes = messageRes,
            positiveRes = R.string.ok_text,
            positiveListener = {
                val uri = Uri.fromParts("package", activity.packageName, null)
                activity.startActivityForResult(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = uri
                    }, requestCode
                )
            },
            negativeRes = R.string.cancel_text,
            negativeListener = {
                mapDelegates.clear()
                pendingRequests.clear()
            }
        )
    }

    /** [LocationCallback.onLocationResult] override, used to get a [Location] once settings are updated & disable itself. */
    override fun onLocationResult(result: LocationResult?) {
        // The first non-null fix is delivered and updates stop, so this delivers at most once per
        // registration.
        result?.lastLocation?.let {
            deliverPendingLocations(it)
            removeLocationCallback()
        }
    }

    /** Private utility method for disabling current location updates.*/
    private fun removeLocationCallback() {
        locationClient.removeLocationUpdates(this)
    }
}

/*
 * Reacts to the location settings check that fetchLastLocation starts when no last location is
 * cached. If settings need a user-resolvable change, it requests location updates on the delegate,
 * whose onLocationResult delivers the first fix. It then opens the system dialog with request code
 * 44, which handleRequestCode uses to clear settingsRequested.
 */
package com.prilavik.one.util

import android.content.IntentSender
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class SettingsResultListener(private val locationDelegate: LocationPermissionsDelegate) :
    OnCompleteListener<LocationSettingsResponse> {
    override fun onComplete(task: Task<LocationSettingsResponse>) {
        try {
            // A settled task means location settings are already satisfied, so nothing is done.
            // getResult(ApiException) rethrows the task's ApiException instead of wrapping it.
            task.getResult(ApiException::class.java)
        } catch (exception: ApiException) {
            // Any other status code is dropped without starting updates.
            if (exception.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    with(locationDelegate.locationClient) {
                        // Registered before the dialog so a fix reaches the delegate on the main
                        // looper once location is enabled.
                        requestLocationUpdates(LocationRequest.create(), locationDelegate, Looper.getMainLooper())
                        (exception as ResolvableApiException)
                            .startResolutionForResult(locationDelegate.activity, 44)
                    }
                } catch (e: IntentSender.SendIntentException) {
                    Logger.logError("Unable to start location setting dialog.", e)
                }
            }
        }
    }
}

/*
 * Keeps this device's push subscription on the app's server in step with a user toggle and the
 * current Firebase token. The pushEnabled LiveData mirrors the "PushNotify" preference.
 * setSubscription, refreshTokenIfNeeded and clearPushState each launch a main-thread coroutine
 * that calls registerWithServer, which picks a token, posts a JSON body on the IO dispatcher and
 * updates the toggle from the reply. The token, the app version it was saved under and the last
 * fetch time are kept in shared preferences. forceTokenRefresh clears the fetch time and sends a
 * local broadcast, which the receiver registered in init turns into refreshTokenIfNeeded.
 */
package com.prilavik.one.push

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.iid.FirebaseInstanceId
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.ui.dialogs.AlertDialogs.SnackbarPresenter
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * Manages the push notification token registration state and operations.
 */
object PushManager {
    private val prefs = AppPreferences.preferences

    private val broadcastManager = LocalBroadcastManager.getInstance(PrilavikOne.instance)

    /**
     * Push notification toggle value from preferences.
     */
    val pushEnabled: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        // Every assignment through setValue also writes the preference, so the toggle and
        // "PushNotify" cannot drift apart.
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            prefs.edit().putBoolean("PushNotify", value == true).apply()
        }
    }.apply {
        // postValue only schedules the value on the main thread, so value stays null until then,
        // and the checks below treat null as disabled.
        postValue(prefs.getBoolean("PushNotify", false))
    }

    fun setSubscription(subscribe: Boolean) = GlobalScope.launch(Dispatchers.Main) {
        registerWithServer(subscribe, false)
    }

    fun refreshTokenIfNeeded() = GlobalScope.launch(Dispatchers.Main) {
        // With no stored fetch time the time reads as 0, so the token counts as expired and a
        // refresh is sent at once.
        if (pushEnabled.value == true && isTokenExpired()) {
            registerWithServer(true, true)
        }
    }

    fun clearPushState() = GlobalScope.launch(Dispatchers.Main) {
        // registerWithServer suspends until the silent unsubscribe finishes, so the preferences
        // are removed afterwards and "PushNotify" ends up unset even though the reply handling may
        // have just written it.
        registerWithServer(false, false, true)
        prefs.edit()
                .remove("PushNotify")
                .remove("appVersion")
                .remove("com.prilavik.one.REFRESH_TOKEN_TIME")
                .remove("registration_id")
                .apply()
    }

    /**
     * Stays true until the toggle is written for the first time, and becomes true again after
     * clearPushState.
     */
    val isPushNotifyUnset get() = !prefs.contains("PushNotify")

    init {
        // A forced refresh (a new Firebase token) sends the stored token again.
        broadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshTokenIfNeeded()
            }
        }, IntentFilter("com.prilavik.one.NEEDS_PUSH_TOKEN_REFRESH"))
    }

    fun forceTokenRefresh() {
        prefs.edit().remove("com.prilavik.one.REFRESH_TOKEN_TIME").apply()
        broadcastManager.sendBroadcast(Intent("com.prilavik.one.NEEDS_PUSH_TOKEN_REFRESH"))
    }

    private fun isTokenExpired(): Boolean {
        val expiry = prefs.getLong("com.prilavik.one.REFRESH_TOKEN_TIME", 0)
        // INTERVAL_HALF_DAY is 43,200,000 ms; a token fetched at T counts as expired only after T
        // + 43,200,000.
        return System.currentTimeMillis() > (expiry + AlarmManager.INTERVAL_HALF_DAY)
    }

    @SuppressLint("HardwareIds")
    private suspend fun registerWithServer(subscribe: Boolean, refreshToken: Boolean, suppressErrors: Boolean = false) {
        val storedToken = loadRegistrationId()
        // loadRegistrationId returns null both when nothing is stored and when the app version
        // changed, so either case fetches afresh; sync is true, so fetchToken does not start a
        // refresh of its own.
        val token = if (storedToken == null || refreshToken) fetchToken(true) else storedToken

        val androidId = Settings.Secure.getString(PrilavikOne.instance.contentResolver, Settings.Secure.ANDROID_ID)

        val requestBody = "{" +
                "\"token\":\"$token\"," +
                "\"deviceType\":\"1\"," +
                "\"deviceId\":\"$androidId\"," +
                "\"brand\":\"${PrilavikOne.instance.getString(R.string.push_brand)}\"" +
                "}"

        val response = withContext(Dispatchers.IO) {
            if (subscribe) {
                // A subscribe during a refresh goes to "RefreshToken" and leaves the toggle
                // untouched below; any other subscribe goes to "SubscribeToPush".
                val endpoint = if (refreshToken) "RefreshToken" else "SubscribeToPush"
                HttpHelper.post(endpoint, requestBody, true, silent = suppressErrors)
            } else {
                HttpHelper.post("UnSubscribeFromPush", requestBody, true, silent = suppressErrors)
            }
        }

        Logger.d("PUSH notify Log result: $response")

        // A call counts as successful only if the result is an ApiResponse that reports success;
        // any other result goes to the failure branch.
        if (response is ApiResponse<*> && response.isSuccessful()) {
            if (!refreshToken) {
                val previous = pushEnabled.value ?: false
                (pushEnabled as MutableLiveData<Boolean>).value = subscribe
                // The snackbar appears only when the toggle really changed, so repeating the
                // current state stays quiet.
                if (!suppressErrors && previous != subscribe) {
                    SnackbarPresenter.show(if(subscribe) R.string.pref_push_subscribe_success else R.string.pref_push_unsubscribe_success)
                }
            }
        } else {
            // On failure the toggle is set to its own value, which notifies observers again so a
            // switch bound to it snaps back to the stored state.
            if (!suppressErrors)
                SnackbarPresenter.show(R.string.push_notification_error)
            //Fallback to current value.
            (this.pushEnabled as MutableLiveData<Boolean>).value = this.pushEnabled.value
        }
    }

    /**
     * Reads the current FCM token and stores it when it differs from the saved one.
     */
    private fun fetchToken(sync: Boolean): String? {
        val oldToken = loadRegistrationId()
        val instance = FirebaseInstanceId.getInstance()
        val token = instance.token
        // The fetch time is stamped even when the token is null or unchanged, which restarts the
        // half-day wait in isTokenExpired.
        prefs.edit().putLong("com.prilavik.one.REFRESH_TOKEN_TIME", System.currentTimeMillis()).apply()
        if (token != null && token != oldToken) {
            Logger.d("FCM registered.")
            storeRegistrationId(token)

            // A changed token of an already registered device is submitted to the server again.
            if (!sync && oldToken != null && this.pushEnabled.value == true)
                refreshTokenIfNeeded()

        }
        return token
    }

    private fun storeRegistrationId(regId: String) {
        // Saving the version code with the token lets loadRegistrationId drop a token that was
        // stored by a different build.
        val appVersion = appVersion
        Logger.e("Saving FCM regId on app version $appVersion")
        prefs.edit()
                .putString("registration_id", regId)
                .putInt("appVersion", appVersion)
                .apply()
    }

    private val appVersion: Int
        get() {
            try {
                val app = PrilavikOne.instance
                val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // A failed lookup of the app's own package is turned into an unchecked exception,
                // so it is not caught by callers.
                throw RuntimeException("Could not get package name: $e")
            }

        }

    /**
     * Get stored push tokens.
     *
     * @return registration ID, or null if there is no existing
     * registration ID or the app version changed.
     */
    private fun loadRegistrationId(): String? {
        val storedRegId = prefs.getString("registration_id", null)
        if (storedRegId == null) {
            Logger.e("FCM registration token not found in preferences.")
            return null
        }
        // Integer.MIN_VALUE is the default, so a token stored without any version is treated as if
        // the version had changed.
        val savedVersion = prefs.getInt("appVersion", Integer.MIN_VALUE)
        if (savedVersion != appVersion) {
            Logger.e("FCM - App version changed.")
            return null
        }
        return storedRegId
    }
}

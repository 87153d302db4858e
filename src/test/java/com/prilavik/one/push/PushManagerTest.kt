/*
 * Robolectric test of the preferences switch that turns push on and off, checked against the stub
 * server's pushDevices table with the Firebase token faked. A shadow of FirebaseInstanceId returns
 * whatever the companion's issuedToken holds, so each step sets issuedToken before it acts. The
 * steps share one switch and run in order: a refused subscribe without a token, a subscribe with a
 * token, a token refresh through PushListenerService, then an unsubscribe.
 */
package com.prilavik.one.push

import android.provider.Settings
import android.widget.Switch
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.services.PushListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.firebase.iid"], shadows = [PushManagerTest.ShadowFirebaseInstanceId::class])
class PushManagerTest {
    /** Play services can't be reached here: the token is the one the test says Firebase issued. */
    @Implements(FirebaseInstanceId::class)
    class ShadowFirebaseInstanceId {
        /**
         * Replaces FirebaseInstanceId.getToken so it returns issuedToken. Listing
         * com.google.firebase.iid in instrumentedPackages lets Robolectric apply this shadow to a
         * class outside Android.
         */
        @Implementation
        fun getToken(): String? = issuedToken
    }

    companion object {
        /**
         * Held in the companion, so it outlives a single step. Each step sets it before acting so
         * it never returns a value left from an earlier step.
         */
        var issuedToken: String? = null
    }

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun theSettingsSwitchSubscribesAndUnsubscribesTheDeviceAndANewTokenIsSent() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.prilavik.one.firebaseinitprovider")
        stub.signIn("anna@prilavik.test")
        // The device is keyed in pushDevices by ANDROID_ID. The string template turns a null id
        // into the text "null" rather than failing.
        val deviceId = "${Settings.Secure.getString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID)}"
        // A lambda, so each call reads the table afresh. optJSONObject gives null while the device
        // has no row.
        val device = { stub.server.table("pushDevices").optJSONObject(deviceId) }
        val push = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get().findViewById<Switch>(R.id.sw_push)

        // Firebase has issued no token yet: the server refuses and the switch goes back off.
        issuedToken = null
        push.performClick()
        // Both conditions must hold: the request has reached the server, and the switch has been
        // set back off.
        idleUntil { stub.server.log.contains("POST /2013-01/SubscribeToPush") && !push.isChecked }
        assertEquals(null, device())

        issuedToken = "fcm-token-1"
        push.performClick()
        idleUntil { device()?.optBoolean("Subscribed") == true && PushManager.pushEnabled.value == true }
        assertEquals("fcm-token-1", device()!!.getString("Token"))
        assertTrue(push.isChecked)

        // Firebase hands the app a new token: it goes to the server, the subscription stays.
        issuedToken = "fcm-token-2"
        // Calls onNewToken on a service set up by Robolectric, as Firebase does when it issues a
        // new token. The shadow already returns the same token.
        Robolectric.setupService(PushListenerService::class.java).onNewToken("fcm-token-2")
        idleUntil { device()!!.getString("Token") == "fcm-token-2" }
        assertTrue(device()!!.getBoolean("Subscribed"))

        push.performClick()
        idleUntil { !device()!!.getBoolean("Subscribed") && PushManager.pushEnabled.value == false }
        assertEquals(false, push.isChecked)
    }
}

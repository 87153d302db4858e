/*
 * Checks where LoginActivity goes at launch, depending on the saved token and the saved startup
 * data, and checks parts of its form. opened waits until the activity either finishes or shows the
 * email field. It then returns the class name of the activity it started, or null if none was
 * started, so each test can tell the main screen from the form. The stub server's request log
 * shows whether a launch needed a network call.
 */
package com.prilavik.one.login

import android.view.View
import android.widget.EditText
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.idleUntil
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.push.Preferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * setup runs the activity through create, start and resume, so any redirect at startup begins
     * at once.
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun opened(activity: LoginActivity): String? {
        // Either outcome ends the wait: finishing means a redirect, and the email field means the
        // form stayed.
        idleUntil { activity.isFinishing || activity.findViewById<View>(R.id.email_login) != null }
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun withoutASavedTokenTheFormShowsAndAnEmptyEmailIsRefused() {
        SecurityToken.clear()
        val activity = launch()
        idleUntil { activity.findViewById<View>(R.id.email_login) != null }

        val serverUrl = activity.findViewById<View>(R.id.server_url)
        assertEquals(View.GONE, serverUrl.visibility)
        // Five taps on the logo and a long press reveal the server URL.
        val logo = activity.findViewById<View>(R.id.logo)
        repeat(5) { logo.performClick() }
        logo.performLongClick()
        assertEquals(View.VISIBLE, serverUrl.visibility)

        activity.findViewById<EditText>(R.id.email_login).setText("")
        activity.findViewById<View>(R.id.EmailLoginButton).performClick()
        // An empty email is refused with the validation toast.
        assertEquals(activity.getString(R.string.toast_login_validate), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aValidSavedTokenOpensTheMainScreenAndAnExpiredOneIsRefreshedFirst() {
        stub.signIn("anna@prilavik.test")
        // A recorded network access makes the saved token Valid rather than Locked, as
        // SecurityTokenTest shows.
        SecurityToken.saveNetworkAccessTime()
        assertEquals(MainActivity::class.java.name, opened(launch()))
        // A valid token opens the main screen without any server call.
        assertEquals(listOf<String>(), stub.server.log)

        // lifetimeSeconds = -60 saves a token that expired a minute ago.
        stub.signIn("anna@prilavik.test", lifetimeSeconds = -60)
        val expired = SecurityToken.token
        assertEquals(MainActivity::class.java.name, opened(launch()))
        // The only request is the refresh, after which the token differs from the expired one.
        assertEquals(listOf("POST /api/v2/token/refresh"), stub.server.log)
        assertNotEquals(expired, SecurityToken.token)
    }

    @Test
    fun whenTheServerAsksForAFullSignInASavedTokenStillShowsTheForm() {
        stub.signIn("anna@prilavik.test")
        SecurityToken.saveNetworkAccessTime()
        // FullAuthRequired in the saved startup data outweighs a valid token, so null is expected:
        // no activity was started.
        Preferences.saveStartupData(JSONObject().put("FullAuthRequired", true))

        assertEquals(null, opened(launch()))
        // Clearing Preferences keeps the flag from reaching later launches.
        Preferences.clear()
    }
}

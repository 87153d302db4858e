/*
 * Checks, under Robolectric against a stub server, that signing out from the PIN prompt shown over
 * the main screen clears the saved session and opens an empty login form. The setup signs in with
 * a PIN before each test. The test then clicks the header action on the PIN fragment, confirms the
 * dialog and polls until an activity start is recorded. It checks that the token, stored email,
 * PIN, PIN-auth preference and fingerprint flag are all gone. It then builds the login activity
 * from the captured intent and checks that the form starts nothing further.
 */
package com.prilavik.one.auth

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.prilavik.one.R
import com.prilavik.one.account.UserKeyStore
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import com.prilavik.one.StubServerRule
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() = signedInWithAPin(stub)

    @Test
    fun signingOutAtThePinPromptWipesEverythingAndShowsTheForm() {
        UserKeyStore.temporaryKey = "anna@prilavik.test"
        val auth = prompt(Robolectric.buildActivity(MainActivity::class.java).setup().get()).get()
        auth.waitFor("PinTouchFragment").findViewById<View>(R.id.header_context_action).performClick()
        // The sign-out is confirmed through the positive button of the most recent alert dialog,
        // so that dialog must already be showing when this runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        var started: Intent? = null
        // nextStartedActivity takes the recorded start off the queue, so the intent is kept in
        // started the moment it appears; a second read would give null.
        runUntil { shadowOf(auth).nextStartedActivity?.also { started = it } != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
        assertNull(SecurityToken.token)
        assertNull(UserInfo.getEmail())
        assertNull(AppPreferences.getString("com.prilavik.one.PREF_KEY_PIN", null))
        assertNull(Preferences.pinAuthEnabled().value)
        assertFalse(AppPreferences.getBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, false))
        val form = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        runUntil { form.findViewById<View>(R.id.email_login) != null }
        assertEquals("", form.findViewById<EditText>(R.id.email_login).text.toString())
        // Null means the form stayed on screen rather than moving on to another activity.
        assertNull(shadowOf(form).nextStartedActivity)
    }
}

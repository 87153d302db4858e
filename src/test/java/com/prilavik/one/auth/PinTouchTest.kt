/*
 * Helpers shared by the auth tests, plus a test of unlocking on return. signedInWithAPin sets up a
 * signed-in user with PIN and fingerprint unlock on. prompt picks out the AuthenticateActivity
 * intent that MainActivity starts and builds it, and closes waits for that prompt to finish and
 * then destroys it. The test unlocks once with a wrong PIN and then the right one, and again by
 * fingerprint after the main screen spends a second in the background.
 */
package com.prilavik.one.auth

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import java.time.Duration
import android.widget.EditText
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.UserInfo
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

/**
 * This is a getter, so each use extracts the shadow of the application's FingerprintManager
 * afresh.
 */
private val fingerprints: ShadowFingerprintManager
    get() = Shadow.extract(PrilavikOne.instance.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager)

/** Anna signed in earlier with PIN 1357 and fingerprint unlock on. */
fun signedInWithAPin(stub: StubServerRule) {
    // Initialises ProcessLifecycleOwner through its content provider under this authority, for the
    // background and foreground switches the tests make.
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.prilavik.one.lifecycle-process")
    stub.signIn("anna@prilavik.test")
    // Marks a server call as just made, so the token starts out fresh rather than Locked.
    SecurityToken.saveNetworkAccessTime()
    // Startup data with PIN auth on and the terms already accepted.
    Preferences.saveStartupData(JSONObject().put("PinAuthEnabled", true).put("TermsAccepted", true))
    UserInfo.loadFromJson(stub.server.user("anna@prilavik.test"))
    AppPreferences.edit().putString("com.prilavik.one.PREF_KEY_PIN", "1357")
            .putBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, true).apply()
    // Hardware detected, one enrolled fingerprint and the permission granted, so fingerprint
    // unlock has what it needs.
    fingerprints.setIsHardwareDetected(true)
    fingerprints.setDefaultFingerprints(1)
    shadowOf(PrilavikOne.instance).grantPermissions(Manifest.permission.USE_FINGERPRINT)
}

/** The PIN prompt the main screen opened when it came to the front. */
fun prompt(main: MainActivity): ActivityController<AuthenticateActivity> {
    var started: Intent? = null
    // nextStartedActivity removes one intent per call, so intents for other activities are dropped
    // until the AuthenticateActivity one appears.
    runUntil { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == AuthenticateActivity::class.java.name }
            ?.also { started = it } != null }
    assertTrue(started!!.getBooleanExtra(AuthenticateActivity.EXTRA_PIN_TOUCH_AUTH, false))
    return Robolectric.buildActivity(AuthenticateActivity::class.java, started).setup()
}

/** Waits until the prompt closes itself, then lets it go as Android does with a finished activity. */
fun closes(prompt: ActivityController<AuthenticateActivity>) {
    runUntil { prompt.get().isFinishing }
    // Runs the rest of the lifecycle so the finished prompt doesn't stay resumed into the next
    // step.
    prompt.pause().stop().destroy()
}

@RunWith(RobolectricTestRunner::class)
class PinTouchTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() = signedInWithAPin(stub)

    @Test
    fun comingBackAsksForThePinOrAFingerprint() {
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        var prompt = prompt(controller.get())
        var auth = prompt.get()
        val pinTouch = auth.waitFor("PinTouchFragment")
        // The fingerprint prompt opens by itself; cancel it and type the PIN instead
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val pin = pinTouch.findViewById<EditText>(R.id.pin_confirm)
        // A wrong PIN is cleared from the field, and the prompt stays open.
        pin.setText("0000")
        runUntil { pin.text.isEmpty() }
        assertFalse(auth.isFinishing)
        pin.setText("1357")
        closes(prompt)

        // In the background and back: the prompt again, unlocked by a fingerprint this time
        controller.pause().stop()
        // One second in the background before coming back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.start().resume()
        prompt = prompt(controller.get())
        prompt.get().waitFor("PinTouchFragment")
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // With the fingerprint dialog open, a successful match on its own closes the prompt.
        fingerprints.authenticationSucceeds()
        closes(prompt)
    }
}

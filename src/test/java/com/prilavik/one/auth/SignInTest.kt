/*
 * Robolectric tests of sign-in, plus helpers that the other auth tests share. startSignIn types an
 * e-mail into LoginActivity and builds the AuthenticateActivity it starts. webSignIn then stands
 * in for the sign-in page by posting to the stub server and handing the reply to the WebView's
 * external bridge. step and waitFor follow the fragment in auth_container from one step to the
 * next, and all waiting goes through runUntil's 50 ms rounds of looper time. The tests cover the
 * whole path to the main screen, a hand-in after another site's page, declining the terms and an
 * unknown user.
 */
package com.prilavik.one.auth

import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.account.UserKeyStore
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.auth.view.ui.AuthenticateFragment
import com.prilavik.one.idleUntil
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.util.AppPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager

/** Lets the main looper's clock run, so posted delays and animations finish, until [done] holds. */
fun runUntil(done: () -> Boolean) = idleUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

/** Types the e-mail on the sign-in form and returns the form and the sign-in screen it opened. */
fun startSignIn(email: String): Pair<LoginActivity, AuthenticateActivity> {
    // As in a freshly started app: no e-mail typed yet
    UserKeyStore.temporaryKey = null
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    runUntil { login.findViewById<View>(R.id.email_login) != null }
    login.findViewById<EditText>(R.id.email_login).setText(email)
    login.findViewById<View>(R.id.EmailLoginButton).performClick()
    var started: Intent? = null
    // Polls for the intent the button started and keeps it, so AuthenticateActivity is built from
    // that same intent.
    runUntil { shadowOf(login).nextStartedActivity?.also { started = it } != null }
    return login to Robolectric.buildActivity(AuthenticateActivity::class.java, started).setup().get()
}

/** Does what the sign-in page's script does: posts the user name and hands the reply to window.external. */
fun webSignIn(stub: StubServerRule, auth: AuthenticateActivity, email: String) {
    val web = auth.findViewById<WebView>(R.id.webBrowser)
    // The WebView must have loaded the stub server's sign-in page with an id query before the
    // reply is handed in.
    assertTrue(shadowOf(web).lastLoadedUrl.startsWith(stub.server.baseUrl() + "/account/signin/?id="))
    val connection = URL(stub.server.baseUrl() + "/account/signin/").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    // The body is JSON holding only the user name.
    connection.outputStream.use { it.write(JSONObject().put("username", email).toString().toByteArray()) }
    val reply = connection.inputStream.bufferedReader().readText()
    // This is the object registered on the WebView under the name external.
    val bridge = shadowOf(web).getJavascriptInterface("external") as AuthenticateFragment.AuthTokenBridge
    // The page's script calls the bridge on the WebView's JavaBridge thread
    Thread { bridge.Notify(reply) }.apply { start(); join() }
}

/**
 * The current step is whichever fragment sits in auth_container.
 */
fun AuthenticateActivity.step(): Fragment? = supportFragmentManager.findFragmentById(R.id.auth_container)

fun AuthenticateActivity.waitFor(name: String): View {
    // Both the fragment's class and its created view are needed, because a step that was just
    // added may have no view yet.
    runUntil { step()?.javaClass?.simpleName == name && step()?.view != null }
    return step()!!.view!!
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * Puts one character of pin into each of the four digit fields in order, so "1234" gives 1, 2,
     * 3 and 4. The pin needs at least four characters.
     */
    private fun enterPin(view: View, pin: String) =
        listOf(R.id.first_digit, R.id.second_digit, R.id.third_digit, R.id.fourth_digit).forEachIndexed { i, id ->
            view.findViewById<EditText>(id).setText(pin.substring(i, i + 1))
        }

    @Test
    fun signingInRunsWebSignInTermsPinAndFingerprintThenOpensTheMainScreen() {
        val fingerprints = RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
        Shadow.extract<ShadowFingerprintManager>(fingerprints).setIsHardwareDetected(true)
        Shadow.extract<ShadowFingerprintManager>(fingerprints).setDefaultFingerprints(1)
        // Keeps an observer on authResult for the whole test; its value is checked after the form
        // submits and again at the end.
        AuthManager.authResult.observeForever { }
        val (login, auth) = startSignIn("anna@prilavik.test")
        // The form's callback waits for the outcome
        assertNotNull(AuthManager.authResult.value)
        webSignIn(stub, auth, "anna@prilavik.test")

        // Anna has not accepted the current terms yet
        var terms = auth.waitFor("TermsFragment")
        // Waits for this sentence of the server's terms to appear, not just for the step to show.
        runUntil { terms.findViewById<TextView>(R.id.terms_text).text.contains("Use the app for your work only.") }
        terms.findViewById<View>(R.id.terms_accept).performClick()

        var pin = auth.waitFor("PinRegisterFragment")
        enterPin(pin, "1234")
        var confirm = auth.waitFor("PinConfirmFragment")
        // Each mismatch shakes and clears the field; the fifth sends the user back to choose a new PIN
        repeat(5) {
            confirm.findViewById<EditText>(R.id.pin_confirm).setText("1235")
            // Stops waiting when the field is cleared or, on the fifth mismatch, when the step is
            // no longer PinConfirmFragment.
            runUntil { confirm.findViewById<EditText>(R.id.pin_confirm).text.isEmpty() || auth.step() !is com.prilavik.one.auth.view.ui.PinConfirmFragment }
        }
        pin = auth.waitFor("PinRegisterFragment")
        enterPin(pin, "2468")
        confirm = auth.waitFor("PinConfirmFragment")
        confirm.findViewById<EditText>(R.id.pin_confirm).setText("2468")

        auth.waitFor("FingerprintRegisterFragment").findViewById<View>(R.id.button_enable).performClick()

        runUntil { auth.isFinishing }
        // The main screen is started from the login form, not from the sign-in screen.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("2468", AppPreferences.getString("com.prilavik.one.PREF_KEY_PIN", null))
        assertTrue(AppPreferences.getBoolean(AuthenticateActivity.PREF_KEY_FINGERPRINT_ENABLED, false))
        // The server now records "2" as the terms this user accepted.
        assertEquals("2", stub.server.user("anna@prilavik.test").getString("AcceptedTerms"))
        // authResult is cleared once sign-in is done.
        assertNull(AuthManager.authResult.value)
    }

    @Test
    fun aPageOfAnotherSiteCannotHandInASignIn() {
        // There is no token beforehand, so the null at the end shows that the hand-in was refused.
        SecurityToken.clear()
        val (_, auth) = startSignIn("anna@prilavik.test")
        val web = auth.findViewById<WebView>(R.id.webBrowser)
        // The WebView reports starting a page on another site just before the bridge is called.
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.test/", null)
        webSignIn(stub, auth, "anna@prilavik.test")
        assertEquals(null, SecurityToken.token)
    }

    @Test
    fun decliningTheTermsSignsOutAndShowsTheForm() {
        val (_, auth) = startSignIn("anna@prilavik.test")
        webSignIn(stub, auth, "anna@prilavik.test")

        val terms = auth.waitFor("TermsFragment")
        terms.findViewById<View>(R.id.terms_decline).performClick()

        var started: Intent? = null
        // Other started activities are skipped until the one for LoginActivity appears.
        runUntil { shadowOf(auth).nextStartedActivity?.takeIf { it.component?.className == LoginActivity::class.java.name }
                ?.also { started = it } != null }
        assertEquals(null, SecurityToken.token)
        val form = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        runUntil { form.findViewById<View>(R.id.email_login) != null }
        // The new form stays put and starts nothing by itself.
        assertEquals(null, shadowOf(form).nextStartedActivity)
    }

    @Test
    fun anUnknownUserIsToldSignInFailedAndGetsTheSignInPageAgain() {
        SecurityToken.clear()
        val (_, auth) = startSignIn("nobody@prilavik.test")
        // The first sign-in step is kept so it can be told apart from the one shown after the
        // error.
        val first = auth.step()
        webSignIn(stub, auth, "nobody@prilavik.test")

        runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(auth.getString(R.string.authentication_failure, "Unknown user nobody@prilavik.test"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // !== compares identity, so a new AuthenticateFragment must have replaced the first one.
        runUntil { auth.step() is AuthenticateFragment && auth.step() !== first }
        assertEquals(null, SecurityToken.token)
    }
}

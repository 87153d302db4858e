package com.prilavik.one.auth.view.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pro100svitlo.fingerprintAuthHelper.FahListener
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper
import com.prilavik.one.R
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.StartupChecker
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.AppPreferences
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Hosts the sign-in steps: web sign-in, startup check, terms of use, PIN register and confirm, and
 * the fingerprint opt-in. Started with EXTRA_PIN_TOUCH_AUTH it only asks for the PIN or fingerprint.
 * Every successful path ends in AuthManager.onAuthenticationSuccess.
 */
class AuthenticateActivity : PrilavikActivity(), PrilavikActivity.Callbacks {

    companion object {
        const val EXTRA_PIN_TOUCH_AUTH = "com.prilavik.one.EXTRA_PIN_TOUCH_AUTH"
        const val PREF_KEY_FINGERPRINT_ENABLED = "com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED"
    }

    private val isPinTouchAuth: Boolean
        get() = intent.getBooleanExtra(EXTRA_PIN_TOUCH_AUTH, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticate)

        if (savedInstanceState == null) {
            showFragment(if (isPinTouchAuth) PinTouchFragment() else AuthenticateFragment.newInstance(true))
        }
    }

    fun setTitleText(title: String) {
        this.title = title
    }

    /**
     * Shows the progress line with this message until the page has loaded.
     */
    fun setTitleRes(titleRes: Int) {
        findViewById<TextView>(R.id.auth_progress_text).setText(titleRes)
        findViewById<View>(R.id.auth_progress).visibility = View.VISIBLE
    }

    fun onPageLoaded() {
        findViewById<View>(R.id.auth_progress).visibility = View.GONE
    }

    /**
     * The end of the web sign-in (its result) or of the fingerprint opt-in (enabled or not).
     */
    fun finishAuthentication(fragment: Fragment, success: Boolean = true) = runOnUiThread {
        when (fragment) {
            is AuthenticateFragment ->
                if (success) checkStartupAndContinue()
                else showFragment(AuthenticateFragment.newInstance(true))
            is FingerprintRegisterFragment -> {
                AppPreferences.edit().putBoolean(PREF_KEY_FINGERPRINT_ENABLED, success).apply()
                AuthManager.onAuthenticationSuccess(this)
            }
            else -> AuthManager.onAuthenticationSuccess(this)
        }
    }

    /**
     * The next PIN step: a registered PIN goes to its confirmation, a confirmed PIN to the
     * fingerprint opt-in, a PIN entered at the PIN/touch prompt unlocks.
     */
    fun advance(fragment: Fragment) {
        when (fragment) {
            is PinTouchFragment -> onFragmentFinished(fragment)
            is PinConfirmFragment ->
                if (canUseFingerprint()) showFragment(FingerprintRegisterFragment())
                else finishAuthentication(fragment)
            is PinRegisterFragment -> showFragment(PinConfirmFragment())
        }
    }

    /**
     * The end of the PIN/touch prompt or of the terms. [code] 1 tells the terms were part of a full
     * sign-in, which goes on to the PIN steps.
     */
    fun onFragmentFinished(fragment: Fragment, success: Boolean = true, code: Int = 0) = runOnUiThread {
        when (fragment) {
            is PinTouchFragment ->
                if (!success) showFragment(AuthenticateFragment.newInstance(true))
                else if (Preferences.termsAccepted.value != true) showFragment(TermsFragment.newInstance(false))
                else AuthManager.onAuthenticationSuccess(this)
            is TermsFragment ->
                if (!success) AuthManager.logout(this)
                else if (code == 1) continueWithPin()
                else AuthManager.onAuthenticationSuccess(this)
        }
    }

    private fun checkStartupAndContinue() = launch(UI) {
        setTitleRes(R.string.checking_authentication_dialog)
        val started = StartupChecker.checkStartup(false)
        onPageLoaded()
        when {
            !started -> finish()
            Preferences.termsAccepted.value != true -> showFragment(TermsFragment.newInstance(true))
            else -> continueWithPin()
        }
    }

    private fun continueWithPin() {
        if (Preferences.pinAuthEnabled().value == true) {
            showFragment(PinRegisterFragment())
        } else {
            AuthManager.onAuthenticationSuccess(this)
        }
    }

    private fun canUseFingerprint(): Boolean {
        val helper = FingerprintAuthHelper.Builder(this, object : FahListener {
            override fun onFingerprintListening(listening: Boolean, remainingTime: Long) = Unit
            override fun onFingerprintStatus(authSuccessful: Boolean, errorType: Int, errorMessage: CharSequence?) = Unit
        }).build()
        return helper.isHardwareEnable() && helper.isFingerprintEnrolled()
    }

    private fun showFragment(fragment: Fragment) {
        // The web sign-in and the terms show under the action bar; the PIN screens have their own
        // header.
        if (fragment is AuthenticateFragment || fragment is TermsFragment) supportActionBar?.show()
        else supportActionBar?.hide()

        supportFragmentManager.beginTransaction()
            .replace(R.id.auth_container, fragment)
            .commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        when {
            // Back from the confirmation (or a failed one) enters the PIN anew
            supportFragmentManager.findFragmentById(R.id.auth_container).let { it is PinConfirmFragment && it !is PinTouchFragment } ->
                showFragment(PinRegisterFragment())
            // The PIN/touch prompt (and a sign-in started from it) cannot be dismissed: Back
            // leaves the app instead.
            isPinTouchAuth -> moveTaskToBack(true)
            else -> super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_out_to_bottom)
    }
}

/*
 * Decides at startup whether to open the main screen directly or show the login form, based on
 * network availability, the offline-mode preference and the saved token status from SecurityToken.
 * When the form is used, the typed email is stored as UserKeyStore.temporaryKey and the server URL
 * as PrilavikOne.serverBaseUrl, and then verifyAuthentication runs AuthManager's full
 * authentication. On success MainActivity is started and this activity finishes, and the
 * overridden finish plays the same slide animation used on entry. LoginViewModel holds the
 * server-URL visibility and the logo click count, which the logo handlers update.
 */
package com.prilavik.one.login.view.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.account.AccountInfo
import com.prilavik.one.account.UserKeyStore
import com.prilavik.one.account.extensions.loginName
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.push.Preferences
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.login.viewmodel.LoginViewModel
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.util.LockState
import com.prilavik.one.util.Logger
import com.prilavik.one.util.showToast
import java.net.URLDecoder
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Performs login.
 */
class LoginActivity : PrilavikActivity(), PrilavikActivity.Callbacks {
    /**
     * Assigned in onCreate before any coroutine or click handler reads it.
     */
    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        // No need to perform any work if there is no internet connectivity at startup, unless
        // offline mode is enabled.
        window.setBackgroundDrawable(com.prilavik.one.account.BackgroundFactory.create(this))
        // Offline mode counts only when the preference value is exactly true, so a null value
        // behaves like false.
        if (isNetworkAvailable() || Preferences.offlineModeEnabled.value == true) {

            // Do not launch the main screen unless the token has been validated
            launch(UI) {
                when (SecurityToken.getStatus()) {
                    LockState.Locked, LockState.Valid -> {
                        // If we receive either locked or valid signals, we have a saved token. If
                        // we need a full auth, launch login page to do so
                        if (Preferences.fullAuthRequired.value == true &&
                            !AuthManager.isFullAuthHappened
                        ) {
                            // Clearing the key makes launchLoginScreen load the server URL and
                            // show the form, instead of starting a full authentication at once.
                            UserKeyStore.temporaryKey = null
                            launchLoginScreen()
                        } else {
                            Logger.info("Saved token found...loading main screen")
                            // Finishing after starting MainActivity removes the login screen from
                            // the back stack, so Back does not return to it.
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            finish()
                        }
                    }
                    LockState.Expired, LockState.Empty -> launchLoginScreen() // If we receive
                    // expired or empty, there is no usable token. Just launch the
                    // login screen
                }
            }
        } else {
            // Reached only when there is no network at startup and offline mode is not enabled.
            showErrorDialog()
        }
    }

    /**
     * Displays the login UI.
     *
     */
    private fun launchLoginScreen(): Job {
        // The callers in this class ignore the returned Job.
        return GlobalScope.launch(Dispatchers.Main) {
            Logger.info("Not authenticated...displaying login screen")
            // If a key is already set, full authentication starts while the form is still being
            // built; otherwise the stored server URL is loaded first.
            if (UserKeyStore.temporaryKey != null) verifyAuthentication()
            else PrilavikOne.loadServerUrl()

            setContentView(com.prilavik.one.R.layout.activity_login)

            // Privacy policy link on the login screen
            val privacyPolicyContainer = findViewById<TextView>(R.id.txtPrivacyPolicy)
            val linkTag = getString(R.string.privacy_link_tag, getString(R.string.privacy_link), getString(R.string.privacy_link_text))
            val linkHtml = getString(R.string.privacy_wrapper, linkTag)
            // The Html.fromHtml overload with a flags argument needs API 24 (N), so older releases
            // use the single-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                privacyPolicyContainer.text =
                    Html.fromHtml(linkHtml)
            else privacyPolicyContainer.text = Html.fromHtml(linkHtml, Html.FROM_HTML_MODE_LEGACY)
            privacyPolicyContainer.setLinkTextColor(ContextCompat.getColor(this@LoginActivity, R.color.privacy_link_color))
            // Linkify turns plain web URLs in the text into links, and LinkMovementMethod makes
            // those links respond to taps.
            Linkify.addLinks(privacyPolicyContainer, Linkify.WEB_URLS)
            privacyPolicyContainer.movementMethod = LinkMovementMethod.getInstance()

            val emailLoginBox = findViewById<EditText>(R.id.email_login)
            val serverUrlBox = findViewById<EditText>(R.id.server_url)
            val serverUrlSpinner = findViewById<Spinner>(R.id.server_url_spinner)
             val emailLoginButton = findViewById<Button>(R.id.EmailLoginButton)

            // Retrieve the saved email address and display it in the field.
            val emailAddress = AccountInfo.loginName(resources.getBoolean(R.bool.strip_domain_at_login))
            // The saved name is URL-decoded as UTF-8 before display, and a null name leaves the
            // field empty.
            emailLoginBox.setText(if (emailAddress != null) URLDecoder.decode(emailAddress, Charsets.UTF_8.name()) else null)
            emailLoginBox.setOnEditorActionListener(EmailEditorActionListener(emailLoginButton))

            // Capture button clicks on the email login button
            emailLoginButton.setOnClickListener {
                // Require both an email address and a server URL
                if (emailLoginBox.text
                        .isNotEmpty() && serverUrlBox.text.isNotEmpty()
                ) {
                    // The email becomes the temporary key, which is the same value
                    // launchLoginScreen checks when deciding whether to start authentication.
                    UserKeyStore.temporaryKey = emailLoginBox.text.toString()
                    PrilavikOne.serverBaseUrl = serverUrlBox.text.toString()
                    verifyAuthentication()
                } else showToast(this@LoginActivity, R.string.toast_login_validate)
            }

            // Fill in an array with the contents of the R.array.prilavik_server_array resource
            val prilavikServerArray: MutableList<String> =
                ArrayList()
            prilavikServerArray.addAll(resources.getStringArray(R.array.prilavik_server_array))
            // Selects the spinner entry whose text equals the current base URL.
            serverUrlSpinner.setSelection(prilavikServerArray.indexOf(PrilavikOne.serverBaseUrl))

            serverUrlBox.setText(PrilavikOne.serverBaseUrl)

            serverUrlBox.setOnEditorActionListener(ServerUrlEditorActionListener(emailLoginButton))

            // Posting defers the runnable until the spinner has been attached and laid out.
            serverUrlSpinner.post(SpinnerPostRunnable(serverUrlSpinner, serverUrlBox))

            // The observer shows or hides the URL box and the spinner together, following the view
            // model's flag.
            viewModel.serverUrlVisible.observe(this@LoginActivity,
                VisibilityObserver(
                    serverUrlBox,
                    serverUrlSpinner
                )
            )

            // Collect the clicks on the logo.
            val logo = findViewById<ImageView>(R.id.logo)

            logo.setOnClickListener {
                // The count lives in the ViewModel, so it survives configuration changes such as
                // rotation.
                viewModel.logoClickCount = viewModel.logoClickCount + 1
            }

            logo.setOnLongClickListener {
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                viewModel.onLogoLongClick(this@LoginActivity)
                true
            }
            emailLoginBox.requestFocus()
        }
    }

    /**
     * Starts a full authentication and loads the main screen on success.
     *
     */
    private fun verifyAuthentication(): Job {
        // The callback acts only on success; after a failed authentication the activity stays open
        // as it is.
        return GlobalScope.launch(Dispatchers.Main) {
            AuthManager.startFullAuth(this@LoginActivity) { isAuthenticated ->
                if (isAuthenticated) {
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // Uses the same transition pair as onCreate, so entering and leaving animate alike.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    /**
     * Displays an error dialog with retry functionality.
     */
    private fun showErrorDialog() {
        // Network is checked again when the dialog is shown. With a connection, Yes retries the
        // full authentication and No does nothing.
        if (isNetworkAvailable()) {
            AlertDialogs.showDialog(
                R.string.error_text, R.string.login_retry_dialog,
                R.string.yes_text, { verifyAuthentication() },
                R.string.no_text, onDismiss = { })
        } else {
            // OK closes the activity only if the device is still offline and offline mode is not
            // enabled.
            AlertDialogs.showDialog(R.string.error_text, R.string.internet_connect_bad,
                    R.string.ok_text, { if (!isNetworkAvailable() && Preferences.offlineModeEnabled.value != true) finish() }
            )
        }
    }
}

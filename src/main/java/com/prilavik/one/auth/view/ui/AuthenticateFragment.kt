package com.prilavik.one.auth.view.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.startup.AuthResult
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.storage.DeviceIdStore
import com.prilavik.one.storage.SessionStore
import com.prilavik.one.storage.credentials.getUsername
import com.prilavik.one.util.Logger
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Fragment which renders the sign-in page in a web browser
 */
class AuthenticateFragment : Fragment() {
    /** The page the browser shows now; the bridge acts only while it is on the sign-in origin. */
    @Volatile private var pageUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Precondition: this fragment must be hosted by an AuthenticateActivity, or this cast
        // throws.
        val authenticateActivity = activity as AuthenticateActivity

        authenticateActivity.setTitleText(getString(R.string.logging_in))

        PrilavikOne.prepareLogin()
        Logger.debug("Loading authentication WebView...")
        val view = inflater.inflate(R.layout.fragment_authenticate, container, false)
        authenticateActivity.setTitleRes(R.string.checking_authentication_dialog)

        val browser: WebView = view.findViewById(R.id.webBrowser)

        with (browser.settings) {
            javaScriptEnabled = true
        }
        // Exposed to page scripts as window.external. The activity is looked up again when the
        // result arrives, so a result that comes after detach is dropped. A page of another
        // site the browser went to is not heard.
        browser.addJavascriptInterface(AuthTokenBridge({ pageUrl?.startsWith("${PrilavikOne.baseUrl}/", ignoreCase = true) == true }) { isAuthenticated ->
            (activity as AuthenticateActivity?)
                ?.finishAuthentication(this@AuthenticateFragment, isAuthenticated)
        }, "external")
        browser.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                pageUrl = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                
                // Populate username in web browser if it's available
                val username = SessionStore.getUsername()
                if (username != null && !username.isBlank()) {
                    // The stored username is URL-encoded. JSONObject.quote makes it a JavaScript
                    // string literal, so quotes in the name cannot break the script.
                    val decodedUsername = URLDecoder.decode(username, Charsets.UTF_8.name()) // Decode first
                    view.evaluateJavascript("document.getElementById('username').value = ${JSONObject.quote(decodedUsername)}", null)
                    // Both element ids are set because either form may be served. If an id is
                    // absent, only that script fails inside the page.
                    view.evaluateJavascript("document.getElementById('Email').value = ${JSONObject.quote(decodedUsername)}", null)
                }

                // Runs after every page load, including each redirect during sign-in.
                authenticateActivity.onPageLoaded()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Let the system open mailto: links in an email app
                if (url != null && url.startsWith("mailto:", ignoreCase = true)) {
                    val intent = Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse(url)),
                        getString(R.string.choose_email_app))
                    startActivity(intent)
                    // Returning true keeps the WebView from trying to load the mailto: URL itself.
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // On API 24+ the WebView calls this overload. It delegates to the string version
                // so mailto handling is shared; a null request reaches super with a null URL.
                return shouldOverrideUrlLoading(view, request?.url?.toString())
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler?, host: String?, realm: String?) {
                // No dialog is shown once the fragment has no context.
                context?.let {
                    // Show a dialog and let the user enter username and password
                    CredentialsDialog(it, view, host, realm).also { dialog ->
                        dialog.successCallback = { _, _, username, password ->
                            // Tell the webView to proceed when the user clicks Ok
                            handler?.proceed(username, password)
                        }
                        dialog.cancelCallback = {
                            // Cancel authentication when the user clicks Cancel
                            handler?.cancel()
                        }
                        dialog.show()
                    }
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The default WebViewClient implementation cancels the load, so the page never
                // proceeds past a certificate error.
                super.onReceivedSslError(view, handler, error)
                context?.let {
                    // Only URLs longer than 40 characters are appended to the message, cut to 30
                    // characters plus an ellipsis. For example, a 55-character URL shows its first
                    // 30 characters and "…".
                    val url =  if (error.url.length > 40) {
                        error.url.substring(0, 30) + "\u2026"
                    } else null

                    // Build the error message shown to the user
                    val errorMessage = getString(R.string.ssl_error_message) + when (error.primaryError) {
                        SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID"       // The certificate is not yet valid.
                        SslError.SSL_EXPIRED -> "SSL_EXPIRED"               // The certificate has expired.
                        SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH"         // Hostname mismatch
                        SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED"           // The certificate authority is not trusted.
                        SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID"     // The date of the certificate is invalid.
                        SslError.SSL_INVALID -> "SSL_INVALID"               // A generic error occurred.
                        else -> "SSL_ERROR_UNKNOWN"                         // Unknown error
                    }.let { if (url != null) it+getString(R.string.ssl_error_message_url)+url else it }

                    // Display error message to user
                    val dialog = AlertDialog.Builder(it).also { builder ->
                        builder
                            .setTitle(R.string.ssl_error_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok_text) { di, _ ->
                                activity?.finish()
                                di.dismiss()
                            }
                            .setCancelable(false)
                    }.create()
                    dialog.show()
                }
                Logger.error("SSL error received: $error")
            }
        }

        // Disable saving form data and caching
        with (browser.settings) {
            saveFormData = false
            setAppCacheEnabled(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Passing true also deletes cached disk files, so no earlier sign-in page is reused.
        browser.clearCache(true)

        val deviceId = DeviceIdStore.deviceId()
        val identityProviderCorp = getString(R.string.identity_provider_corp_param, getString(R.string.identity_provider_corp_value))
        // The corp parameter is appended directly after the device id, so its formatted string
        // must begin with its own '&'.
        browser.loadUrl("${PrilavikOne.baseUrl}/account/signin/?id=$deviceId$identityProviderCorp&force=true".also { pageUrl = it })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * JS bridge class, passes the result of the authentication to the callback.
     */

    class AuthTokenBridge(private val fromSignInPage: () -> Boolean, private val callback: (Boolean) -> Unit) {
        
        /**
         * Both casings are exposed so a page script calling either one reaches the same handler.
         */
        @JavascriptInterface
        fun Notify(response: String?) = notify(response)

        @JavascriptInterface
        fun notify(response: String?) {
            // Nothing is read or saved for a page off the sign-in origin.
            if (!fromSignInPage()) return
            // result stays null when the response is blank or fails to parse. The error text
            // passed to the failure message is then null.
            var result: AuthResult? = null
            if (!response.isNullOrBlank()) {
                Logger.info("Token received")
                try {
                    result = SecurityToken.fromJson(response!!)
                    if (result.isSuccess()) {
                        // A successful token returns here and skips the failure dialog.
                        return callback(true)
                    } else {
                        Logger.error("Error getting token: ${result.getErrorMessage()} ${result.getErrorCode()}")
                    }
                } catch (e: JSONException) {
                    Logger.error("Error parsing and saving full access token", e)
                }
            } else {
                Logger.error("Error getting token, response is null or empty")
            }
            val msg = PrilavikOne.instance.resources.let {
                val error = when (result?.getErrorCode()) {
                    // Error code 403 gets a dedicated message; any other code uses the server's
                    // error message.
                    403 -> PrilavikOne.instance.resources.getString(com.prilavik.one.R.string.authentication_failure_user_deleted)
                    else -> result?.getErrorMessage()
                }
                it.getString(com.prilavik.one.R.string.authentication_failure, error)
            }
            AlertDialogs.showMessage(msg)
            callback(false)
        }
    }

    companion object {
        fun newInstance(forceReauth: Boolean) = AuthenticateFragment().also {
            it.arguments = Bundle().apply {
                putBoolean("com.prilavik.one.EXTRA_FORCE_REAUTH", forceReauth)
            }
        }
    }
}

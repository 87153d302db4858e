package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.views.ScreenHeader

/**
 * The account's change-password page of the server ({base}/account/changepassword/), signed in
 * with the user's token. Offered only when the token allows it (changePasswordAllowed).
 */
class ChangePasswordActivity : PrilavikActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        findViewById<ScreenHeader>(R.id.toolbar).apply {
            setHeaderTitle(getString(R.string.change_password_title))
            setBackButtonVisible(true)
        }
        val progress = findViewById<ProgressBar>(R.id.change_password_progress)
        val webView = findViewById<WebView>(R.id.change_password_web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.visibility = View.GONE
            }
        }
        // The page is on the app's own server, so the token goes with it.
        webView.loadUrl("${PrilavikOne.getServerBaseUrl()}/account/changepassword/",
            mapOf("Authorization" to "Bearer ${SecurityToken.getToken()}"))
    }
}

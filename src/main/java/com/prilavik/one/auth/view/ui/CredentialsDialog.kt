package com.prilavik.one.auth.view.ui

import android.content.Context
import android.text.InputType
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.storage.SessionStore
import com.prilavik.one.storage.credentials.getUsername
import java.net.URLDecoder

/**
 * A simple dialog that asks for username and password and passes them to
 * the success callback when the user clicks the "OK" button. If the user clicks
 * the "Cancel" button, the cancel callback is invoked.
 */
class CredentialsDialog(
        private val context: Context,
        private val webView: WebView,
        private val host: String?,
        private val realm: String?) {

    private lateinit var dialog: AlertDialog
    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText

    /**
     * Arguments: the constructor's host and realm, then the typed username and password.
     */
    var successCallback: ((String?, String?, String, String) -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null

    init {
        buildDialog()
    }

    private fun buildDialog() {
        usernameView = EditText(webView.context)
        usernameView.hint = "Username"

        val username = SessionStore.getUsername()
        username?.let {
            // The stored username is URL-encoded, so it is decoded before it is shown.
            usernameView.setText(URLDecoder.decode(it, Charsets.UTF_8.name())) // Decode first
        }

        passwordView = EditText(webView.context)
        passwordView.hint = "Password"
        passwordView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        // Create a layout which contains the username and password views
        val layout = android.widget.LinearLayout(webView.context)
        layout.orientation = android.widget.LinearLayout.VERTICAL
        layout.addView(usernameView)
        layout.addView(passwordView)

        dialog = AlertDialog.Builder(webView.context)
                .setTitle(R.string.authentication_title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_text) { _, _ ->
                    successCallback?.invoke(host, realm, usernameView.text.toString(), passwordView.text.toString())
                }
                .setNegativeButton(R.string.cancel_text) { _, _ ->
                    cancelCallback?.invoke()
                }
                .setOnCancelListener {
                    // Runs if dialog.cancel() is called, so every cancel path reaches
                    // cancelCallback.
                    cancelCallback?.invoke()
                }
                .create()
    }

    fun show() {
        // Show the dialog and request focus on the appropriate view
        dialog.show()
        val username = SessionStore.getUsername()
        // When a username is prefilled, focus goes straight to the password field.
        if (username.isNullOrBlank()) {
            usernameView.requestFocus()
        } else {
            passwordView.requestFocus()
        }
    }
}

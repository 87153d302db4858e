package com.prilavik.one.login.view.ui

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

/**
 * The keyboard's done/go action on the email field presses the sign-in button.
 */
internal class EmailEditorActionListener(private val loginButton: Button) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean =
        pressOnAction(loginButton, actionId, event)
}

/**
 * The keyboard's done/go action on the server URL field presses the sign-in button.
 */
internal class ServerUrlEditorActionListener(private val loginButton: Button) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean =
        pressOnAction(loginButton, actionId, event)
}

private fun pressOnAction(button: Button, actionId: Int, event: KeyEvent?): Boolean {
    val enterPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enterPressed) {
        button.performClick()
        return true
    }
    return false
}

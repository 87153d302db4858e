package com.prilavik.one.auth.view.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

/**
 * One PIN digit field. Delete on an empty field runs the "go to previous" action, so the user can
 * step back to the previous digit.
 */
class PinEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var gotoPreviousAction: (() -> Unit)? = null

    fun setGotoPreviousAction(action: () -> Unit) {
        gotoPreviousAction = action
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && text.isNullOrEmpty()) {
            gotoPreviousAction?.invoke()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        // Soft keyboards may delete through the connection instead of sending key events
        return object : InputConnectionWrapper(connection, true) {
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                if (text.isNullOrEmpty()) {
                    gotoPreviousAction?.invoke()
                }
                return super.deleteSurroundingText(beforeLength, afterLength)
            }
        }
    }
}

/*
 * Shows or hides the server URL text box and spinner together; both become VISIBLE only when the
 * observed value is true, and false or null makes both GONE.
 */
package com.prilavik.one.login.view.ui

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.lifecycle.Observer

internal class VisibilityObserver(
    private val serverUrlBox:
    EditText, private val serverUrlSpinner: Spinner
) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        val visibility = if (t == true) {
            View.VISIBLE
        } else View.GONE
        serverUrlBox.visibility = visibility
        serverUrlSpinner.visibility = visibility
    }
}

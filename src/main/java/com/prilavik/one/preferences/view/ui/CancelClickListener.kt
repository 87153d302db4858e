/*
 * Cancels the dialog when this button is pressed; one shared, stateless instance.
 */
package com.prilavik.one.preferences.view.ui

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}

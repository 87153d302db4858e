/*
 * Opens the dialer prefilled with a number resolved from the phone control's bindings, returning
 * true if an app accepted the request and false otherwise.
 */
package com.prilavik.one.action

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilavik.one.R
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.PhoneControl
import com.prilavik.one.util.showToast
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext

internal suspend fun dialPhone(
        viewModel: ViewModel,
        phoneControl: PhoneControl,
        context: Context): Boolean {
    val PhoneNumber = viewModel.resolveBindings(phoneControl.phoneNumber)

    // ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
    val phoneIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$PhoneNumber"))

    if (phoneIntent.resolveActivity(context.packageManager) != null) {
        context.startActivity(phoneIntent)
        return true
    }

    // The toast is switched to the UI context, whatever context this suspend function was called
    // on.
    withContext(UI) { context.showToast(R.string.toast_no_app_for_phone_call) }
    return false
}

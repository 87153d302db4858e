/*
 * Shows a one-button alert whose title and text come from the banner through the view model's
 * bindings, and suspends until OK is tapped, then returns true.
 */
package com.prilavik.one.action

import android.content.Context
import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.control.MessageBanner
import com.prilavik.one.viewmodel.ViewModel
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext
import kotlin.coroutines.experimental.suspendCoroutine

internal class ShowMessageCoroutine(
    private val viewModel: ViewModel,
    private val banner: MessageBanner,
    private val context: Context
){

    suspend fun runSuspend(): Boolean {
        val title = viewModel.resolveBindings(banner.message)
        val message = viewModel.resolveBindings(banner.text)
        // Bindings are resolved on the caller's context, and only the dialog display moves to the
        // UI dispatcher.
        return withContext(UI) {
            suspendCoroutine<Boolean> {cont ->
                AlertDialogs.show(
                    message,
                    title,
                    context.getString(R.string.ok_text),
                    { cont.resume(true) })
            }
        }
    }
}

/*
 * Shows a confirm dialog described by a ConfirmDialog and suspends the caller until the user picks
 * a button or cancels. The message, title and button labels pass through
 * viewModel.resolveBindings, and a null title or message becomes an empty string. When commentText
 * is set, a text field is added, and its input is written to the view model before any action
 * runs. Continue runs the dialog's action and returns its result; cancelling returns false.
 */
package com.prilavik.one.action

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.control.ConfirmDialog
import com.prilavik.one.util.TextUtils
import com.prilavik.one.util.setTextStyle
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.R
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlin.coroutines.experimental.suspendCoroutine

internal class ShowInputDialogCoroutine(
    private val actionExecutor: ActionRunner,
    private val context: Context,
    private val dialog: ConfirmDialog,
    private val viewModel: ViewModel,
    private val queue: ActionRunner.ActionQueue
) {

    /**
     * Built on first use only, so a dialog without a comment never creates the field; later calls
     * on the same instance get the same view.
     */
    private val editText: EditText by lazy {
        EditText(context).apply {
            setTextStyle(
                R.style.Widget_Prilavik_EditText,
                R.dimen.style_text_line_multiplier,
                TextUtils.OPEN_SANS_LIGHT
            )
        }
    }

    suspend fun runSuspend(): Boolean {
        // The caller stays suspended until one of the button or cancel listeners below calls
        // cont.resume.
        return suspendCoroutine<Boolean> { cont ->
            val alert: AlertDialog.Builder = AlertDialog.Builder(context)
                .setMessage(dialog.confirmMessage?.let {
                    viewModel.resolveBindings(it)

                } ?: "")
                .setTitle(
                    dialog.confirmTitle?.let { viewModel.resolveBindings(it) }
                        ?: "")

            // A null, empty or whitespace-only commentText means no text field is shown and
            // nothing is stored.
            val hasComment = !dialog.commentText.isNullOrBlank()
            if (hasComment) {
                // The reused field leaves the earlier dialog before it joins this one.
                (editText.parent as? ViewGroup)?.removeView(editText)
                alert.setView(editText)
            }

            alert.setPositiveButton(
                viewModel.resolveBindings(dialog.alertContinueTitle)
            ) { _, _ ->
                if (hasComment) {
                    // The typed text goes to viewModel.setValue together with commentText, so
                    // input "late" with commentText "note" passes ("note", "late").
                    val editTextValue = editText.text.toString()
                    editText.text?.let {
                        viewModel.setValue(dialog.commentText, editTextValue)
                    }
                }
                // The action runs on the UI dispatcher, and its Boolean result becomes the result
                // of runSuspend.
                launch(UI) {
                    cont.resume(actionExecutor.runAction(context, dialog, viewModel, queue))
                }
            }
            alert.setNegativeButton(
                viewModel.resolveBindings(dialog.alertCancelTitle)
            ) { _, _ ->
                if (!dialog.cancelActionName.isNullOrEmpty()) {
                    if (hasComment) {
                        val editTextValue = editText.text.toString()
                        editText.text?.let {
                            viewModel.setValue(dialog.commentText, editTextValue)
                        }
                    }
                    // The cancel action runs through dialog.wrap(); its result is discarded, and
                    // the caller still gets false once it finishes.
                    launch {
                        actionExecutor.runAction(
                            context,
                            dialog.wrap(),
                            viewModel,
                            queue
                        )
                        cont.resume(false)
                    }
                }else{
                    cont.resume(false)
                }
            }
            // Back or a tap outside the dialog answers false, as Cancel does without a cancel action.
            alert.setOnCancelListener { cont.resume(false) }
            alert.create().show()
        }
    }

}

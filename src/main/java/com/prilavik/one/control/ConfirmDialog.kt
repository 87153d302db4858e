/*
 * Models a confirmation step in an action chain. Its titles, message, comment text and the name of
 * a cancel action are read from JSON, and running it hands the dialog to
 * ActionRunner.executeConfirm. wrap() builds a private ActionWrapper that reuses the dialog's
 * text, image, subtitle, message and flags but reports cancelActionName as its actionName. This
 * lets the cancel branch be handled as an ordinary ActionItem. The wrapper's flags write through
 * to the dialog, so both share one isConfirmRequired and isCancelled state.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

class ConfirmDialog(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ActionItem(json, version, parent) {
    val alertCancelTitle = json.getStringOrNull("AlertCancelTitle")
    val alertContinueTitle = json.getStringOrNull("AlertContinueTitle")
    val commentText = json.getStringOrNull("CommentText")
    val confirmTitle = json.getStringOrNull("ConfirmTitle")
    val confirmMessage = json.getStringOrNull("ConfirmMessage")
    val cancelActionName = json.getStringOrNull("CancelActionName")

    /**
     * The dialog's cancel action: the wrapper runs [cancelActionName]. Each call returns a new
     * wrapper. Wrappers of the same dialog are equal to each other, but never equal to the dialog
     * itself.
     */
    fun wrap(): ActionItem {
        return ActionWrapper(this)
    }

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        // The result of the executor's confirm handling is returned unchanged.
        return executor.executeConfirm(context, this, viewModel, queue)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // The parent's fields must match before the six dialog strings are compared. Two nulls
        // count as equal.
        if (!super.equals(other)) return false

        other as ConfirmDialog

        if (alertCancelTitle != other.alertCancelTitle) return false
        if (alertContinueTitle != other.alertContinueTitle) return false
        if (commentText != other.commentText) return false
        if (confirmTitle != other.confirmTitle) return false
        if (confirmMessage != other.confirmMessage) return false
        return cancelActionName == other.cancelActionName
    }

    override fun hashCode(): Int {
        // Mixes the same fields that equals compares, so equal dialogs get equal hashes. A null
        // field adds 0.
        var result = super.hashCode()
        result = 31 * result + (alertCancelTitle?.hashCode() ?: 0)
        result = 31 * result + (alertContinueTitle?.hashCode() ?: 0)
        result = 31 * result + (commentText?.hashCode() ?: 0)
        result = 31 * result + (confirmTitle?.hashCode() ?: 0)
        result = 31 * result + (confirmMessage?.hashCode() ?: 0)
        result = 31 * result + (cancelActionName?.hashCode() ?: 0)
        return result
    }

    private class ActionWrapper internal constructor(private val wrappedAction: ConfirmDialog) :
        ActionItem(wrappedAction.parent) {
        override val text: String?
            get() = wrappedAction.text

        override val image: Image?
            get() = wrappedAction.image

        override val subtitle: String?
            get() = wrappedAction.subtitle

        override val message: String?
            get() = wrappedAction.message

        override val actionName: String?
            get() = wrappedAction.cancelActionName

        override var isConfirmRequired: Boolean
            get() = wrappedAction.isConfirmRequired
            set(isConfirmRequired) {
                // Writing through the wrapper changes the dialog, so the dialog and all its
                // wrappers see the same value.
                wrappedAction.isConfirmRequired = isConfirmRequired
            }

        override var isCancelled: Boolean
            get() = wrappedAction.isCancelled
            set(cancelled) {
                wrappedAction.isCancelled = cancelled
            }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            other as ActionWrapper

            // Equality depends only on the wrapped dialog. Wrappers of two equal dialogs are
            // therefore equal, and hashCode below matches this.
            return wrappedAction == other.wrappedAction
        }

        override fun hashCode(): Int {
            return wrappedAction.hashCode()
        }
    }
}

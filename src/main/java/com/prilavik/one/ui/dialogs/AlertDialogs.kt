package com.prilavik.one.ui.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.util.showToastText
import java.lang.ref.WeakReference

/**
 * App-wide dialogs, toasts and snackbars, shown on the activity in front (tracked by
 * [ActivityTracker], which PrilavikOne registers). Callable from any thread: the UI work is posted
 * to the main thread. With no activity in front, a dialog's message is shown as a toast and its
 * cancel action runs.
 *
 * Resource id arguments of 0 or null are left out. "Cancel" actions (cancelListener, onDismiss,
 * cancelCallback) run when the dialog is cancelled by back or a touch outside, not after a button.
 */
object AlertDialogs {

    /** Remembers the resumed activity. */
    object ActivityTracker : Application.ActivityLifecycleCallbacks {
        private var current: WeakReference<Activity>? = null

        val activity: Activity?
            get() = current?.get()?.takeIf { !it.isFinishing }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (current?.get() === activity) current = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun text(res: Int?): String? = if (res == null || res == 0) null else PrilavikOne.instance.getString(res)

    private fun present(
        title: String?,
        message: String?,
        positiveText: String?,
        onPositive: (() -> Unit)?,
        negativeText: String?,
        onNegative: (() -> Unit)?,
        onCancel: (() -> Unit)?
    ) = onMain {
        val activity = ActivityTracker.activity
        if (activity == null) {
            (message ?: title)?.let { showToastText(PrilavikOne.instance, it) }
            onCancel?.invoke()
        } else {
            val builder = AlertDialog.Builder(activity)
            title?.let { builder.setTitle(it) }
            message?.let { builder.setMessage(it) }
            positiveText?.let { builder.setPositiveButton(it) { _, _ -> onPositive?.invoke() } }
            negativeText?.let { builder.setNegativeButton(it) { _, _ -> onNegative?.invoke() } }
            builder.setOnCancelListener { onCancel?.invoke() }
            builder.show()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun show(
        titleRes: Int? = null,
        messageRes: Int? = null,
        positiveRes: Int = R.string.ok_text,
        positiveListener: (() -> Unit)? = null,
        negativeRes: Int? = null,
        negativeListener: (() -> Unit)? = null,
        cancelListener: (() -> Unit)? = null
    ) = present(text(titleRes), text(messageRes), text(positiveRes), positiveListener, text(negativeRes), negativeListener, cancelListener)

    @JvmStatic
    @JvmOverloads
    fun show(
        title: String?,
        message: String?,
        positiveText: String,
        positiveListener: (() -> Unit)? = null,
        negativeText: String? = null,
        negativeListener: (() -> Unit)? = null,
        cancelCallback: (() -> Unit)? = null
    ) = present(title, message, positiveText, positiveListener, negativeText, negativeListener, cancelCallback)

    /** A message with an OK button. */
    @JvmStatic
    fun show(message: String) = present(null, message, text(R.string.ok_text), null, null, null, null)

    /** An error message; if it asks to close the screen, the activity finishes once it is closed. */
    @JvmStatic
    fun show(error: ErrorMessage) {
        val close: (() -> Unit)? = if (error.finish) {
            { ActivityTracker.activity?.finish() }
        } else null
        present(null, error.message, text(R.string.ok_text), close, null, null, close)
    }

    @JvmStatic
    @JvmOverloads
    fun showDialog(
        titleRes: Int,
        messageRes: Int,
        positiveButtonRes: Int,
        positiveAction: (() -> Unit)? = null,
        negativeButtonRes: Int? = null,
        negativeAction: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) = present(text(titleRes), text(messageRes), text(positiveButtonRes), positiveAction, text(negativeButtonRes), negativeAction, onDismiss)

    @JvmStatic
    @JvmOverloads
    fun showDialog(
        title: String?,
        message: String,
        positiveText: String,
        onPositiveClick: (() -> Unit)? = null,
        negativeText: String? = null,
        onNegativeClick: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) = present(title, message, positiveText, onPositiveClick, negativeText, onNegativeClick, onDismiss)

    @JvmStatic
    @JvmOverloads
    fun showAlert(
        titleRes: Int?,
        messageRes: Int,
        positiveRes: Int,
        positiveAction: (() -> Unit)? = null,
        negativeRes: Int? = null
    ) = present(text(titleRes), text(messageRes), text(positiveRes), positiveAction, text(negativeRes), null, null)

    @JvmStatic
    @JvmOverloads
    fun showAlert(
        title: String? = null,
        message: String,
        positiveText: String,
        positiveAction: (() -> Unit)? = null,
        negativeText: String? = null
    ) = present(title, message, positiveText, positiveAction, negativeText, null, null)

    /** A message with an OK button. */
    @JvmStatic
    fun showMessage(message: String) = show(message)

    @JvmStatic
    fun showMessage(messageRes: Int) = show(PrilavikOne.instance.getString(messageRes))

    @JvmStatic
    fun showToast(message: String) = onMain { showToastText(PrilavikOne.instance, message) }

    @JvmStatic
    fun showToast(messageRes: Int) = showToast(PrilavikOne.instance.getString(messageRes))

    /**
     * Snackbars at the bottom of the activity in front; without one, the text becomes a toast.
     */
    object SnackbarPresenter {

        /**
         * Shows [res] for [duration] (a Snackbar length or milliseconds). With [buttonRes], the
         * snackbar has that button, which runs [buttonAction]; [action] runs when the snackbar goes
         * away any other way.
         */
        @JvmStatic
        @JvmOverloads
        fun show(
            res: Int,
            duration: Int = Snackbar.LENGTH_LONG,
            action: (() -> Unit)? = null,
            buttonRes: Int? = null,
            buttonAction: (() -> Unit)? = null
        ) = onMain {
            val view = ActivityTracker.activity?.findViewById<View>(android.R.id.content)
            if (view == null) {
                showToastText(PrilavikOne.instance, PrilavikOne.instance.getString(res))
                action?.invoke()
            } else {
                val snackbar = Snackbar.make(view, res, duration)
                if (buttonRes != null && buttonRes != 0) snackbar.setAction(buttonRes) { buttonAction?.invoke() }
                snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        if (event != DISMISS_EVENT_ACTION) action?.invoke()
                    }
                })
                snackbar.show()
            }
        }

        /** A failed PIN entry, shown long. */
        @JvmStatic
        fun showPinFailure(res: Int) = show(res, Snackbar.LENGTH_LONG)

        @JvmStatic
        fun showAlertDialog(title: Int?, message: Int, positiveRes: Int, positiveAction: () -> Unit, negativeRes: Int) =
            showAlert(title, message, positiveRes, positiveAction, negativeRes)

        @JvmStatic
        fun showAlertDialog(title: String?, message: String, positiveText: String, positiveAction: () -> Unit, negativeText: String) =
            showAlert(title, message, positiveText, positiveAction, negativeText)
    }
}

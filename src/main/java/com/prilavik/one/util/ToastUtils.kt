/*
 * Extension helpers that show long toasts from a string resource or plain text and restyle the
 * toast's text before showing it. The Activity variants hop onto the UI thread first.
 */
package com.prilavik.one.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.prilavik.one.R

fun Context.showToast(textId: Int) = showToastText(resources.getString(textId))

fun Context.showToastText(text: String) {
    styleToast(Toast.makeText(this, text, Toast.LENGTH_LONG)).show()
}

fun Activity.showActivityToast(textId: Int) = showActivityToastText(resources.getString(textId))

/**
 * Posting through runOnUiThread lets callers on any thread use these Activity variants.
 */
fun Activity.showActivityToastText(text: String) = runOnUiThread {
    showToastText(text)
}

/**
 * Walks the toast's view tree recursively and vertically centres each TextView with the
 * notification text style; other view types, or a null view, are left unchanged.
 */
private fun styleToast(toast: Toast, view: View? = toast.view) : Toast {
    when (view) {
        is ViewGroup -> {
            for (i in 0 until view.childCount) {
                styleToast(toast, view.getChildAt(i))
            }
        }
        is TextView -> {
            view.gravity = Gravity.CENTER_VERTICAL
            val layoutParams = view.layoutParams
            if (layoutParams is LinearLayout.LayoutParams) {
                layoutParams.gravity = Gravity.CENTER_VERTICAL or layoutParams.gravity

                view.layoutParams = layoutParams
            }

            val font = TextUtils.OPEN_SANS_SEMIBOLD
            view.setTextStyle(R.style.TextAppearance_Prilavik_Notification, R.dimen.style_notification_line_multiplier, font)
        }
    }

    return toast
}

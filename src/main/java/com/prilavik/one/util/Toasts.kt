package com.prilavik.one.util

import android.app.Activity
import android.content.Context

/*
 * Two-argument forms of the toast helpers in ToastUtils.kt. A null context shows nothing.
 */

fun showToast(context: Context?, textId: Int) {
    context?.showToast(textId)
}

fun showToastText(context: Context?, text: String) {
    context?.showToastText(text)
}

fun showActivityToast(activity: Activity?, textId: Int) {
    activity?.showActivityToast(textId)
}

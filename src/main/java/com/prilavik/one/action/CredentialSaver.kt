/*
 * Saves a login for one named system on the server and reports the outcome to the user. A UI
 * coroutine shows a loading indicator, runs the post on CommonPool, then hides the indicator and
 * branches on the response type and its Success flag.
 */
package com.prilavik.one.action

import com.prilavik.one.R
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.ui.screen.base.BaseActivity
import com.prilavik.one.util.SystemRepository
import com.prilavik.one.util.UiUtils
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONObject
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * Returns at once, because all work runs in the launched coroutine. showLogoutOnFailure is read
 * only after a successful save, and only when finishOnSuccess is false.
 */
fun saveCredentials(context: BaseActivity,
                    login: String,
                    password: String,
                    systemName: String,
                    finishOnSuccess: Boolean,
                    showLogoutOnFailure: Boolean)
{
    launch(UI) {
        context.showLoading(context.getString(R.string.system_login_attempt))

        val jsonObject = JSONObject()

        jsonObject.put("username", login)
        jsonObject.put("password", password)
        jsonObject.put("systemId", systemName)
        jsonObject.put("language", UiUtils.getLocaleTag())

        // withContext suspends this UI coroutine until the post completes, so hideLoading and
        // every later UI call run back on the main thread.
        val responseObject = withContext(CommonPool) { setCredentialsCoroutine(jsonObject) }

        context.hideLoading()

        if (responseObject is ApiSuccess) {
            // optBoolean yields false for a missing key, so a body without Success is treated as a
            // refusal.
            val success = responseObject.body.optBoolean("Success")

            if (success) {
                // Only the first system with a matching name is marked; if none matches, the toast
                // and navigation still happen.
                SystemRepository.getSystemList().firstOrNull { it.name == systemName }?.setValue("LogonSavedAndValid")
                AlertDialogs.showToast(R.string.system_save_success)

                if (finishOnSuccess) {
                    context.finish()
                } else if (showLogoutOnFailure) {
                    context.systemNavigation.close()
                }
            } else {
                val message = responseObject.body.optString("Message")

                // A missing or blank Message falls back to the generic unsuccessful text.
                AlertDialogs.showToast(if (message.isNullOrBlank()) {
                                           context.getString(R.string.system_save_unsuccessful)
                                       }
                                       else {
                                           message
                                       })
            }
        } else if (responseObject is ApiError) {
            // Offers a retry; this coroutine stays suspended while the dialog is shown
            suspendCoroutine<Unit> { cont ->
                // Choosing yes starts a new, independent saveCredentials call with the same
                // arguments. Every answer, and dismissing the dialog, ends this coroutine.
                AlertDialogs.showDialog(R.string.error_save_credentials_timeout,
                                        R.string.error_save_credentials_timeout_message,
                                        R.string.yes_text,
                                        { cont.resume(Unit); saveCredentials(context, login, password, systemName, finishOnSuccess, showLogoutOnFailure) },
                                        R.string.no_text,
                                        { cont.resume(Unit) },
                                        { cont.resume(Unit) })
            }
        } else {
            // Reached for any response that is neither ApiSuccess nor ApiError.
            AlertDialogs.showToast(context.getString(R.string.system_save_unsuccessful))
        }
    }
}

/*
 * Calls the startup endpoint, stores the returned data, loads the user info and connects chat when
 * enabled, then reports success as a Boolean. The object gives callers a member form of the same
 * call.
 */
package com.prilavik.one.auth.startup

import com.prilavik.one.R
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.push.Preferences
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.UserInfo
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * isRetry is passed as the silent flag. When it is false and the request fails, the user is asked
 * whether to try again. Yes reruns the check with the same flag, so a repeated failure asks again,
 * while No or dismissing returns false.
 */
suspend fun checkStartup(isRetry: Boolean = true): Boolean {
    val response = HttpHelper.post("app/startup/?deviceType=1&language=" + UiUtils.getLocaleTag(), silent = isRetry)

    if (!isRetry && response is ApiError) {
        return suspendCoroutine { continuation ->
            AlertDialogs.showDialog(R.string.error_startup_timeout, R.string.error_startup_timeout_message, R.string.yes_text,
                positiveAction = { launch { continuation.resume(checkStartup(isRetry)) } },
                negativeButtonRes = R.string.no_text, negativeAction = { continuation.resume(false) },
                onDismiss = { continuation.resume(false) })
        }
    }

    // Any response that is not a success also ends here, and nothing is stored.
    if (response !is ApiSuccess)
        return false

    Preferences.saveStartupData(response.data)

    // User info and the chat connection run on the UI context, while saveStartupData runs on the
    // caller's.
    withContext(UI) {
        UserInfo.loadFromJson(response.data.getJSONObject("UserInfo"))
        if (Preferences.chatEnabled.value == true) ChatService.connect()
    }

    return true
}

/**
 * Object form of [checkStartup].
 */
object StartupChecker {
    /**
     * The fully qualified name is needed because a bare checkStartup call here would resolve to
     * this member and recurse.
     */
    suspend fun checkStartup(isRetry: Boolean = true): Boolean = com.prilavik.one.auth.startup.checkStartup(isRetry)
}

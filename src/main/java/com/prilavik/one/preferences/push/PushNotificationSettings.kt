/*
 * Keeps three push notification toggles (comments on the user's card, chat messages, mentions) in
 * step between the server, SharedPreferences and LiveData. Each LiveData starts from its stored
 * preference and writes every value it receives back to storage. refreshSettings pulls all three
 * values from the server through one shared job, so overlapping callers wait on a single request.
 * The update functions post one toggle to its own path and change the LiveData only after an HTTP
 * 200.
 */
package com.prilavik.one.preferences.push

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.push.Preferences
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.CommonPool
import org.json.JSONException

object PushNotificationSettings {

    /**
     * Ordinals build the subscribe paths and names serve as JSON keys, so renaming or reordering
     * entries changes both. For example, CommentOnMyCard is ordinal 1, giving
     * "profile/subscribe/1/2"; ChatMessage is 3 and Mention is 4.
     */
    private enum class NotificationType {
        Default,
        CommentOnMyCard,
        CommentAfterMyComment,
        ChatMessage,
        Mention
    }

    private val prefs = AppPreferences.preferences
    /**
     * Guards reads and writes of refreshJob between concurrent refreshSettings callers.
     */
    private val lock = Any()

    private val commentsSubscribePath: String = String.format("profile/subscribe/%d/2",
            NotificationType.CommentOnMyCard.ordinal)

    private val chatSubscribePath: String = String.format("profile/subscribe/%d/2",
            NotificationType.ChatMessage.ordinal)

    private val mentionSubscribePath: String = String.format("profile/subscribe/%d/2",
            NotificationType.Mention.ordinal)

    /**
     * Non-null while a refresh is in flight, so later callers await that job instead of starting
     * another request.
     */
    private var refreshJob: Deferred<Unit>? = null

    val commentsLiveData: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        // postValue hands off to setValue on the main thread, so posted values are stored here as
        // well. A null value is stored as false.
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", value ?: false)
                    .apply()
        }
    }.apply {
        // postValue sets the value only when the main thread runs the posted task, so a read made
        // just after creation can still find no value.
        this.postValue(prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", false))
    }

    val chatLiveData: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", value ?: false)
                    .apply()
        }
    }.apply {
        this.postValue(prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", false))
    }

    val mentionLiveData: LiveData<Boolean> = object : MutableLiveData<Boolean>() {
        override fun setValue(value: Boolean?) {
            super.setValue(value)
            prefs.edit()
                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", value ?: false)
                    .apply()
        }
    }.apply {
        this.postValue(prefs.getBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", false))
    }

    /**
     * fromRefresh makes the HTTP call silent and suppresses the failure dialog.
     */
    suspend fun refreshSettings(fromRefresh: Boolean = false) {
        synchronized(lock) {
            // Only the first caller creates the job; the others skip to the await below.
            if (refreshJob == null) {
                refreshJob = async(CommonPool) {
                    val response = HttpHelper.get("profile/subscribed/2", silent = fromRefresh)
                    when (response) {
                        is ApiSuccess -> {
                            try {
                                // getBoolean throws when CommentOnMyCard or ChatMessage is
                                // missing, so nothing is posted or stored in that case.
                                val comments = response.json
                                        .getBoolean(NotificationType.CommentOnMyCard.name)
                                val chat = response.json
                                        .getBoolean(NotificationType.ChatMessage.name)
                                // optBoolean gives false when Mention is absent, so an older
                                // response still parses.
                                val mention = response.json
                                        .optBoolean(NotificationType.Mention.name)

                                (commentsLiveData as MutableLiveData<Boolean>).postValue(comments)
                                (chatLiveData as MutableLiveData<Boolean>).postValue(chat)
                                (mentionLiveData as MutableLiveData<Boolean>).postValue(mention)

                                // Writes the preferences directly as well as through the LiveData
                                // hook.
                                prefs.edit()
                                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_COMMENTS", comments)
                                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_CHAT", chat)
                                    .putBoolean("com.prilavik.one.PREF_KEY_PUSH_SETTINGS_MENTION", mention)
                                    .apply()
                            } catch (e: JSONException) {
                                Logger.error("Error while trying to parse chat/comment push settings", e)
                            }
                        }
                        else -> {
                            if (!fromRefresh) {
                                AlertDialogs.showMessage(R.string.toast_error_push_settings_call_failed)
                            }
                        }
                    }
                }
            }
        }

        // Every caller, whether it started the job or not, waits here for the same result.
        refreshJob?.await() ?: Logger.error("Something went wrong creating the job to refresh the push notification settings.", tag = "PushNotificationSettings")

        // Clears the finished job so the next call sends a new request.
        if (refreshJob != null) {
            synchronized(lock) {
                refreshJob = null
            }
        }
    }

    /**
     * The LiveData changes only after a successful response; on failure it keeps the previous
     * value.
     */
    fun updateCommentsSetting(setting: Boolean, silent: Boolean = false) {
        launchSettingUpdate(commentsSubscribePath, setting, { if (it) (commentsLiveData as MutableLiveData<Boolean>).postValue(setting) }, silent)
    }

    /**
     * Sends an update to the server to turn push notifications for chat on or off.
     * The live data setting is not set until a 200 response is received.
     * @param setting Whether or not push notifications for chat should be turned on
     */
    fun updateChatSetting(setting: Boolean, silent: Boolean = false) {
        launchSettingUpdate(chatSubscribePath, setting, { if (it) (chatLiveData as MutableLiveData<Boolean>).postValue(setting) }, silent)
    }

    fun updateMentionSetting(setting: Boolean, silent: Boolean = false) {
        launchSettingUpdate(mentionSubscribePath, setting, { if (it) (mentionLiveData as MutableLiveData<Boolean>).postValue(setting) }, silent)
    }

    /**
     * Runs on the UI dispatcher. Success means HTTP status 200, and onAfter is called with that
     * flag whether or not the call succeeded.
     */
    private fun launchSettingUpdate(path: String, setting: Boolean, onAfter: ((Boolean) -> Unit)?, silent: Boolean) {
        launch(UI) {
            val response = HttpHelper.post(path, setting.toString(), silent = silent)
            var success = false

            when (response) {
                is ApiResponse<*> -> {
                    try {
                        success = response.httpResponse?.code() == 200
                    } catch (e: JSONException) {
                        Logger.error("Error while trying to set push settings $path", e)
                    }
                }
            }

            if (!success) {
                // No error message while the suppression flag is set or for silent updates
                if (Preferences.suppressPushErrors().value != true && !silent) {
                    AlertDialogs.showMessage(R.string.push_notifications_set_operation_general_error)
                }
            }

            Logger.debug("Update push settings ($path) complete and onAfterListener is $onAfter")
            // Each callback here checks the flag and posts the new value only on success.
            onAfter?.invoke(success)
        }
    }
}

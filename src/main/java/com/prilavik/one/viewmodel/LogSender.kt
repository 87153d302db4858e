package com.prilavik.one.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.preferences.push.PushNotificationSettings
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.util.BoolFormat
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.UserInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Buffers log entries in memory and shares them by email
 */
object LogSender {

    /**
     * Only log() adds to this list and only clear() empties it, so it keeps growing until clear()
     * is called. Both writers are synchronized on this object, and the builders read from a
     * toList() copy.
     */
    private val entries = mutableListOf<LogEntry>()

    /**
     * Gets a character code representing a log level, see android.util.Log for more info
     */
    private val Int.levelCode
        get() = when (this) {
            // Log.VERBOSE, Log.ASSERT and unknown values fall through to a blank character.
            Log.DEBUG -> 'd'
            Log.INFO -> 'i'
            Log.WARN -> 'w'
            Log.ERROR -> 'e'
            else -> ' '
        }

    /**
     * Add a log entry to the memory buffer.
     * It will be used when shareLogs is called
     */
    @Synchronized
    fun log(level: Int, msg: String) {
        // A new formatter is created on every call, so no formatter instance is shared between
        // threads. The timestamp has one-second resolution, so entries in the same second rely on
        // list order.
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
        entries.add(LogEntry(level, nowStr, msg))
    }

    /**
     * Clear all buffered logs
     */
    @JvmStatic
    @Synchronized
    fun clear() {
        entries.clear()
    }

    /**
     * Sends the header and buffered logs as plain text through an ACTION_SEND chooser. The buffer
     * is not cleared afterwards.
     */
    fun shareLogs(context: Context) {
        // Define the message
        val email = Intent(Intent.ACTION_SEND)
        // Set the MIME type for email messages
        email.type = "text/plain"
        // Add destination
        Preferences.supportEmail.value?.let {
            // EXTRA_EMAIL expects a String array. Without a configured support address, no
            // recipient is set and the user must enter one.
            email.putExtra(Intent.EXTRA_EMAIL, arrayOf(it))
        }
        // Add subject
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_logs_subject, context.getString(R.string.app_name)))
        // Logs
        email.putExtra(Intent.EXTRA_TEXT, buildPlainText())
        // Verify there is an app for sending/receiving email in a safe way, and then try to start
        if (email.resolveActivity(context.packageManager) != null) {
            // This is only reached after resolveActivity found a handler, which avoids
            // ActivityNotFoundException when no app can send text.
            context.startActivity(email)
        } else {
            // If no app can handle the intent, the user gets a toast and nothing else happens.
            Toast.makeText(context, R.string.toast_no_app_for_email, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds information to place on top of the logs
     */
    private fun buildHeader(separator: String = ""): String = """
        |Android ${PrilavikOne.instance.getText(R.string.app_name)} ${PrilavikOne.fullVersionName}$separator
        |$separator
        |Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.PRODUCT})$separator
        |OS Version: ${Build.VERSION.RELEASE} (SDK${Build.VERSION.SDK_INT})$separator
        |${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) "Patch: ${Build.VERSION.SECURITY_PATCH}$separator" else ""}
        |Logged in user: ${UserInfo.getEmail()}$separator
        |Tenant: ${UserInfo.getCompanyName()}$separator
        |Device Locale: ${Locale.getDefault()}$separator
        |Device time: ${DateUtils.dateFormat.format(Calendar.getInstance().time)}$separator
        |Server: ${PrilavikOne.getServerBaseUrl()} ${Preferences.getSelectedServer()}$separator
        |Tenant settings: ${Preferences}$separator
        |Push notifications: ${buildPushStatus()}$separator
        |
        |$separator
    """.trimMargin()

    /**
     * Reads the current LiveData snapshots, which can be null before a value has been set. The OS
     * flag is queried live for each call.
     */
    private fun buildPushStatus(): String {
        val pushUserEnabled = PushManager.pushEnabled.value
        val pushSystemEnabled = NotificationManagerCompat.from(PrilavikOne.instance).areNotificationsEnabled()
        val pushChatValue = PushNotificationSettings.chatLiveData.value
        val pushCommentsValue = PushNotificationSettings.commentsLiveData.value
        val pushMentionValue = PushNotificationSettings.mentionLiveData.value
        return "user activated in app = ${BoolFormat.format(pushUserEnabled)} / enabled on OS level = ${BoolFormat.format(pushSystemEnabled)} / type comments = ${BoolFormat.formatSetting(pushCommentsValue)} / type chat = ${BoolFormat.formatSetting(pushChatValue)} / type mention = ${BoolFormat.formatSetting(pushMentionValue)}"
    }

    /**
     * Returns a plain text representation of all logs
     */
    private fun buildPlainText(): String = entries.toList().joinToString(separator = "\n", prefix = buildHeader(), postfix = "\n\n--- End of logs ---")

    /**
     * Returns an HTML representation of all log entries
     */
    @JvmStatic
    fun buildHtml(): String = entries.toList().joinToString(separator = "<br>", prefix = buildHeader("<br>"), postfix = "<br><br>--- End of logs ---") { (level, date, message) ->
        val color = when (level) {
            // These colours follow the same four levels as levelCode, and other levels render
            // black. The message is HTML-escaped before newlines become <br>, so its own markup
            // shows literally.
            Log.DEBUG -> "#003366"
            Log.INFO -> "#009900"
            Log.WARN -> "#CC6600"
            Log.ERROR -> "#CC0000"
            else -> "#000000"
        }
        "[${Html.escapeHtml(date)}] " +
            "<font color=\"$color\">${Html.escapeHtml(message).replace("\n", "<br>")}</font>"
    }

    /**
     * Represents a log entry
     */
    internal data class LogEntry(
        val level: Int,
        val date: String,
        val message: String
    ) {
        /**
         * with(LogSender) is needed because levelCode is a private extension declared inside the
         * object. The character is fixed when the entry is created.
         */
        private val levelChar: Char = with(LogSender) { level.levelCode }

        /**
         * buildPlainText uses this format for each line, for example "[<date>] <w> disk full".
         */
        override fun toString(): String = "[$date] <$levelChar> $message"
    }
}

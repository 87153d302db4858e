/*
 * Models a chat channel parsed from JSON, including its optional last message and creator, and
 * derives display values from them. fromJson parses the scalar fields and nested objects first.
 * The constructor then computes the unread and member flags, the last activity date and its label
 * once. It uses the current clock at construction, so the label does not update later.
 */
package com.prilavik.one.chat.conversation

import com.prilavik.one.util.TextUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getRequiredString
import com.prilavik.one.util.getStringOrNull
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

data class ChatChannel(
        val id: Long,
        val title: String,
        val key: String,
        val channelType: Int,
        val unreadMessages: Int,
        val dateCreated: Date,
        val memberCount: Int,
        val icon: String?,
        val lastMessage: ChatMessage?,
        val createdBy: ChatActor?,
        val notify: Boolean) {

    val hasUnreadMessages: Boolean = unreadMessages > 0

    val hasMultipleMembers: Boolean = memberCount > 1

    /**
     * Falls back to the creation date when there is no last message, so a channel without messages
     * still has an activity date and label.
     */
    val lastActivityDate: Date = lastMessage?.date ?: dateCreated

    val dateLabel = formatDate(lastActivityDate)

    /**
     * Dates before today's midnight in the default time zone get the "d" format, and dates from
     * midnight on get "t". For example, yesterday at 23:00 uses "d", while today at 00:05 uses
     * "t".
     */
    private fun formatDate(date: Date): String {
        val currentDate = Calendar.getInstance()
        currentDate[Calendar.HOUR_OF_DAY] = 0
        currentDate[Calendar.MINUTE] = 0
        currentDate[Calendar.SECOND] = 0
        currentDate[Calendar.MILLISECOND] = 0

        return if (date.before(currentDate.time))
            TextUtils.quickDateTranslate(date, "d")
        else
            TextUtils.quickDateTranslate(date, "t")
    }

    companion object {
        fun fromJson(jsonObject: JSONObject): ChatChannel {
            val id: Long = jsonObject.optLong("Id")
            val title: String = jsonObject.getRequiredString("Title")
            val key: String = jsonObject.getRequiredString("Key")
            val channelType: Int = jsonObject.optInt("ChannelType")
            val unreadMessages: Int = jsonObject.optInt("UnreadMessages")
            val memberCount: Int = jsonObject.optInt("MemberCount")
            val icon: String? = jsonObject.getStringOrNull("Icon")
            // A missing or unparseable creation date throws, because lastActivityDate relies on it
            // as the fallback.
            val dateCreated: Date = TextUtils.parseDate(jsonObject.getStringOrNull("DateCreated"))
                    ?: throw IllegalArgumentException("Received Channel with a null create date: ${jsonObject.optString("DateCreated")}")
            val lastMessage: ChatMessage? = jsonObject.optJSONObject("LastMessage")?.let {
                // A last message that fails with IllegalArgumentException is logged and dropped
                // instead of failing the whole channel.
                try {
                    ChatMessage.parse(it)
                } catch (ex: IllegalArgumentException) {
                    Logger.d("Error getting message for channel $title ($id)", ex, "ChatChannel")
                    null
                }
            }
            val createdBy: ChatActor? = jsonObject.optJSONObject("CreatedBy")?.let { return@let ChatActor.fromJson(it) }
            val notify : Boolean = jsonObject.optBoolean("Notify")
            return ChatChannel(id, title, key, channelType, unreadMessages, dateCreated, memberCount, icon, lastMessage, createdBy, notify)
        }
    }

}

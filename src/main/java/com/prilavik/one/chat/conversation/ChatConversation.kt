/*
 * Builds a ChatConversation from server JSON in a fixed order: read LastReadByOthers, collect
 * current members and then former members into one shared list, and finally parse each message
 * against that list so messages can resolve their actors by id. Members must therefore be filled
 * before messages are parsed. Member entries that throw JSONException and messages that throw
 * IllegalArgumentException are logged and skipped, so one bad entry never discards the whole
 * conversation.
 */
package com.prilavik.one.chat.conversation

import com.prilavik.one.util.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Representation of a chat conversation, containing a list of messages and a
 * List of Actors that are members (or former members) of the conversation.
 */
data class ChatConversation(
    val channelId: Long,
    val messages: List<ChatMessage>,
    val lastReadByOthers: Long,
    val members: List<ChatActor>
) {
    companion object {
        fun parse(channelId: Long, jsonObject: JSONObject): ChatConversation {
            // optLong gives 0 when the key is missing, so an absent value reads as 0.
            val lastReadByOthers = jsonObject.optLong("LastReadByOthers")

            val members = mutableListOf<ChatActor>()
            jsonObject.optJSONArray("Members")?.let {
                for (i in 0 until it.length()) {
                    try {
                        members.add(ChatActor.fromJson(it.optJSONObject(i)))
                    } catch (e: JSONException) {
                        Logger.d(
                            "Couldn't parse channel member. Index: $i: JSON: $it",
                            e,
                            "ChatConversation"
                        )
                    }
                }
            }

            // Former members go into the same list after the current ones, so a find by id returns
            // the current-member entry first if an id appears in both arrays.
            jsonObject.optJSONArray("FormerMembers")?.let {
                for (i in 0 until it.length()) {
                    try {
                        members.add(ChatActor.fromJson(it.optJSONObject(i), false))
                    } catch (e: JSONException) {
                        Logger.d(
                            "Couldn't parse former channel member. Index: $i: JSON: $it",
                            e,
                            "ChatConversation"
                        )
                    }
                }
            }

            val messages = mutableListOf<ChatMessage>()
            // Unlike the member arrays, Messages is required: getJSONArray throws JSONException
            // when it is absent, and nothing here catches it, so the whole parse fails.
            jsonObject.getJSONArray("Messages").let {
                for (i in 0 until it.length()) {
                    try {
                        messages.add(
                            ChatMessage.parse(
                                it.optJSONObject(i),
                                channelId,
                                members
                            )
                        )
                    } catch (e: IllegalArgumentException) {
                        // Only IllegalArgumentException is caught, which covers a null date, an
                        // unknown actor and an unsupported Type; the message is dropped and the
                        // remaining indices still parse.
                        Logger.d(
                            "Error creating message for channel conversation (id = $channelId)." +
                                    " Index: $i; JSON: $it"
                        )
                    }
                }
            }

            return ChatConversation(channelId, messages, lastReadByOthers, members)
        }
    }
}

/*
 * Turns one message JSON object into a ChatMessage by reading scalar fields, resolving the actor,
 * mapping the numeric Type and taking at most one attachment. The actor comes from an embedded
 * object or from the list a caller such as ChatConversation.parse passes in. Invalid input throws
 * IllegalArgumentException for the caller to handle, while a broken attachment is only logged.
 */
package com.prilavik.one.chat.conversation

import android.graphics.Bitmap
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject
import java.util.Date

/**
 * Representation of a chat message. The message might carry an `attachment` and
 * a Bitmap `previewAttachment` of it.
 */
data class ChatMessage(
    val id: Long,
    val message: String?,
    val actorId: Long,
    val date: Date,
    val index: Long,
    val actor: ChatActor?,
    val type: MessageType = MessageType.Normal,
    val attachment: ChatAttachment? = null,
    val previewAttachment: Bitmap? = null,
    val clientPostId: String? = null,
    val failure: Boolean = false
) {

    /**
     * Computed in the class body, so it is not part of equals, hashCode or copy arguments, but
     * copy reruns the constructor and recomputes it from the new actor.
     */
    val actorName = actor?.name ?: ""

    companion object {
        /**
         * The actor is taken from the embedded `Actor` object if present; otherwise it is looked up
         * by `ActorId` in [actors]. Throws IllegalArgumentException for a missing date, an actor that
         * cannot be found or an unsupported message type.
         */
        fun parse(jsonObject: JSONObject, channelId: Long = -1, actors: List<ChatActor>? = null, clientPostId: String? = null): ChatMessage {
            val id = jsonObject.optLong("Id")
            val message = jsonObject.getStringOrNull("Message")
            // optLong yields 0 for a missing ActorId, and 0 disables the list lookup below.
            val actorId = jsonObject.optLong("ActorId")
            val index = jsonObject.optLong("Index")
            // The message is rejected when DateUtils.parse returns null.
            val date = DateUtils.parse(jsonObject.getStringOrNull("Date"))
                ?: throw IllegalArgumentException("Received ChatMessage with a null date: ${jsonObject.optString("Date")}")

            var actor: ChatActor? = null
            val actorJson = jsonObject.optJSONObject("Actor")
            if (actorJson != null) {
                actor = ChatActor.fromJson(actorJson)
            } else if (actors != null && actorId != 0L) {
                actor = actors.find { it.id == actorId }

                if (actor == null) {
                    throw IllegalArgumentException("Could not find Actor ($actorId) in any list for Channel: $channelId")
                }
            }

            // opt returns the raw JSON value, so only an Int 0 or 1 matches; a missing Type, a
            // string "1" or a decimal 1.0 reaches the else branch and throws.
            val type = when (jsonObject.opt("Type")) {
                0 -> MessageType.Normal
                1 -> MessageType.Info
                else -> throw IllegalArgumentException("Message type ${jsonObject.opt("Type")} not yet supported.")
            }

            var attachment: ChatAttachment? = null

            // Parse optional attachment
            val attachments = jsonObject.optJSONArray("Attachments")
            // Only the first element is used and any further attachments are ignored; if it fails
            // to parse, the message is still built with a null attachment.
            if (attachments != null && attachments.length() > 0) {
                try {
                    attachment = ChatAttachment.fromJson(attachments.getJSONObject(0))
                } catch (e: Exception) {
                    Logger.d("Failed to create ChatAttachment: $attachments[0]", tag = "ChatMessage")
                }
            }

            // previewAttachment and failure keep their defaults, null and false, for every parsed
            // message.
            return ChatMessage(
                id = id,
                message = message,
                actorId = actorId,
                date = date,
                index = index,
                actor = actor,
                type = type,
                attachment = attachment,
                clientPostId = clientPostId
            )
        }
    }
}

/*
 * Describes a file attached to a chat message. fromJson reads FileName, FileId and MimeType
 * through getRequiredString, while Thumbnail may come back null.
 */
package com.prilavik.one.chat.conversation

import com.prilavik.one.util.getRequiredString
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject

data class ChatAttachment(
        val filename: String,
        val fileId: String,
        val mimeType: String,
        val thumbnail: String?) {

    companion object {

        fun fromJson(json: JSONObject): ChatAttachment {
            val fileName: String = json.getRequiredString("FileName")
            val fileId: String = json.getRequiredString("FileId")
            val mimeType: String = json.getRequiredString("MimeType")
            val thumbnail: String? = json.getStringOrNull("Thumbnail")

            return ChatAttachment(fileName, fileId, mimeType, thumbnail)
        }

    }

}

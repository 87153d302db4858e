/*
 * Holds one chat participant built from a JSON object with capitalised keys. The membership flag
 * is not read from the JSON; the caller supplies it, and it defaults to true.
 */
package com.prilavik.one.chat.conversation

import com.prilavik.one.util.getRequiredString
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject

data class ChatActor(val id: Long,
                     val name: String,
                     val email: String,
                     val revision: String?,
                     val image: String?,
                     val title: String?,
                     val isMember: Boolean) {

    companion object {

        fun fromJson(jsonObject: JSONObject, member: Boolean = true): ChatActor {
            // optLong yields 0 when "Id" is absent or not numeric, so a missing id is not rejected
            // here.
            val id: Long = jsonObject.optLong("Id")
            val name: String = jsonObject.getRequiredString("Name")
            val email: String = jsonObject.getRequiredString("Email")
            val revision: String? = jsonObject.getStringOrNull("Revision")
            val image: String? = jsonObject.getStringOrNull("Image")
            val title: String? = jsonObject.getStringOrNull("Title")

            return ChatActor(id, name, email, revision, image, title, member)
        }

    }
}

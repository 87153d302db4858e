package com.prilavik.one.chat.conversation

import org.json.JSONArray
import org.json.JSONObject

/**
 * Representation of a conversation and its members.
 */
data class PrilavikConversation(
    val friendlyName: String?,
    val members: List<Long>,
    val join: Boolean,
    val channelType: Int
) {
    /**
     * Returns a JSON string of the object.
     */
    fun toJson(): String =
        JSONObject().apply {
            // putOpt leaves out the friendlyName key entirely when it is null.
            putOpt("friendlyName", friendlyName)
            putOpt("members", JSONArray(members))
            putOpt("channelType", channelType)
            putOpt("join", join)
        }.toString()
}

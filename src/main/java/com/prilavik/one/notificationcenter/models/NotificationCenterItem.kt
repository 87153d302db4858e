package com.prilavik.one.notificationcenter.models

import org.json.JSONObject

/**
 * One notification center entry. [cardId] and [appId] name the card it is about, if any.
 */
data class NotificationCenterItem(
    val id: Long,
    val title: String?,
    val message: String?,
    val date: String?,
    val cardId: Int?,
    val appId: String?
) {
    companion object {
        fun parse(json: JSONObject) = NotificationCenterItem(
            json.getLong("Id"),
            json.optString("Title", null),
            json.optString("Message", null),
            json.optString("Date", null),
            if (json.has("CardId") && !json.isNull("CardId")) json.getInt("CardId") else null,
            json.optString("AppId", null)
        )
    }
}

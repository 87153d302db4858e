/*
 * Turns the sync JSON into a NotificationCenterResponse, parsing each entry of Notifications in
 * order; a missing array leaves notifications null, and a missing LastId reads as 0.
 */
package com.prilavik.one.notificationcenter.models

import org.json.JSONObject

/**
 * Reply of notificationcenter/sync: the newest notification id and the notifications, newest
 * first.
 */
data class NotificationCenterResponse(
    val lastId: Long,
    val notifications: List<NotificationCenterItem>?
) {
    companion object {
        fun parse(json: JSONObject): NotificationCenterResponse {
            val array = json.optJSONArray("Notifications")
            val notifications = array?.let { (0 until it.length()).map { i -> NotificationCenterItem.parse(it.getJSONObject(i)) } }
            return NotificationCenterResponse(json.optLong("LastId", 0), notifications)
        }
    }
}

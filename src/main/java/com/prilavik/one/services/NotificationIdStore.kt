package com.prilavik.one.services

import com.prilavik.one.util.AppPreferences

/**
 * The next request code for a notification's PendingIntent, kept across restarts so that no two
 * notifications share one.
 */
object NotificationIdStore {
    var notificationId: Int
        get() = AppPreferences.preferences.getInt("com.prilavik.one.NOTIFICATION_ID", 0)
        set(value) = AppPreferences.preferences.edit().putInt("com.prilavik.one.NOTIFICATION_ID", value).apply()
}

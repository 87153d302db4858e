/*
 * Turns incoming Firebase data messages into system notifications and keeps the launcher badge in
 * step. Each message first triggers a notification-center refresh, then its body or alert is
 * routed by handleMessage: chat messages go through an ordered broadcast so a running screen can
 * claim them, card messages open a card screen, and anything else opens login. showNotification
 * builds the PendingIntent and the notification, taking a fresh request code from
 * NotificationIdStore each time, and on Android O and later gets its channel from ensureChannel. A
 * new Firebase token only triggers PushManager.forceTokenRefresh.
 */
package com.prilavik.one.services

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.notificationcenter.NotificationCenterService
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.util.Logger
import com.prilavik.one.util.TargetScreen
import me.leolin.shortcutbadger.ShortcutBadger
import java.util.Random

class PushListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        Logger.info("Incoming push notification received.", tag = "PushListenerService")
        // The refresh starts for every message before the payload is read, so it also runs for
        // messages with no body or alert.
        NotificationCenterService.fetchNotifications()

        message?.data?.apply {
            Logger.debug("Push Notification Received: $this", tag = "PushListenerService")
            // A missing Screen key falls back to 0; a value that is not an integer makes toInt
            // throw, which ends the handling of this message, badge included.
            val screen = TargetScreen.fromValue(this["Screen"]?.toInt() ?: 0)
            (this["body"] ?: this["alert"])?.let {
                // Reached only when body or alert is present; body wins when both are.
                handleMessage(it, screen, this)
            }

            // The badge is applied whether or not a notification was shown; a non-numeric count
            // throws from toInt.
            this["BadgeCount"]?.apply {
                ShortcutBadger.applyCount(this@PushListenerService, toInt())
            }
        }
    }

    /**
     * Firebase issued a new token: it is sent to the server again.
     */
    override fun onNewToken(token: String) {
        PushManager.forceTokenRefresh()
    }

    private fun handleMessage(body: String, screen: TargetScreen, map: Map<String, String>) {
        val messageType = map["MessageType"]
        val title = map["title"]

        // A MessageType beginning with 3 marks a chat message; any other type, or none, takes the
        // card path.
        if (!messageType.isNullOrEmpty() && messageType!!.startsWith("3")) {
            // Without a channel id the chat message is dropped, leaving only the warning logged by
            // parseChannelId.
            val channelId = parseChannelId(map["Url"]) ?: return
            // The ordered broadcast lets registered receivers handle the chat message first; the
            // receiver given here runs last as the result receiver and sees the result extras they
            // left.
            sendOrderedBroadcast(
                    Intent("com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"),
                    null,
                    object: BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) {
                            val extras = getResultExtras(false)
                            // A receiver claims the message by putting byte 1 under
                            // EXTRA_PROCESSED in the result extras; if none did, or there are no
                            // extras, the notification is shown.
                            if (extras == null || extras.getByte("com.prilavik.one.EXTRA_PROCESSED") != 1.toByte()) {
                                val showChatApp = Intent(this@PushListenerService, ConversationActivity::class.java)
                                showChatApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                showChatApp.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
                                showChatApp.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
                                // A random id posts each chat notification separately, and channel
                                // 1 selects the chat channel.
                                showNotification(body, title, showChatApp, Random().nextInt(), 1)
                            }
                        }
                    },
                    null,
                    Activity.RESULT_OK,
                    null,
                    null
            )
        } else {
            // Assume additional data include AppId and CardId
            val cardDefId = map["AppId"]
            val cardId = map["CardId"]
            // Both AppId and CardId must be non-empty, otherwise the generic login notification
            // below is used; a non-numeric CardId makes toInt throw.
            if (!cardDefId.isNullOrEmpty() && cardId != null && cardId.isNotEmpty()) {
                // Show the app with the activity matching the target screen
                val card = cardId.toInt()
                // Only DetailsScreen opens CardDetailActivity; every other screen opens
                // PushActivity.
                val activityToStart = when (screen) {
                    TargetScreen.DetailsScreen -> CardDetailActivity::class.java
                    else -> PushActivity::class.java
                }
                val showCard = Intent(this, activityToStart)
                // The random suffix makes each action distinct, so intents for the same card do
                // not compare equal and cannot share a PendingIntent.
                showCard.action = card.toString() + Math.random()
                showCard.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", cardDefId)
                showCard.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", card)
                // The card id doubles as the notification id, so a later push for the same card
                // replaces the earlier notification instead of stacking.
                showNotification(body, title, showCard, card, 0)
            } else {
                // Show the app without details if no AppId and CardId
                showNotification(body, title, Intent(this, LoginActivity::class.java), Random().nextInt(), 0)
            }
        }
    }

    private fun parseChannelId(url: String?): Long? {
        // Segments are tried from the last one back and the first that parses as a Long wins:
        // a/7/chat/42 gives 42, and a/7/chat gives 7.
        url?.split("/")?.reversed()?.forEach { it.toLongOrNull()?.apply {
            // Because forEach is inline, this return leaves parseChannelId itself, not just the
            // lambda.
            return this
        } }

        // Reached when url is null or no segment is numeric.
        Logger.warn("Could not get channel Id from url $url.", tag = "PushListenerService")
        return null
    }

    private fun showNotification(body: String, title: String?, intent: Intent, uniqueId: Int, channel: Int) {
        // Taking the next request code on each call keeps FLAG_UPDATE_CURRENT from rewriting the
        // extras of an intent that an earlier notification still holds.
        val requestCode = NotificationIdStore.notificationId
        NotificationIdStore.notificationId = requestCode + 1

        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val largeIcon = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // If able to set up a notification channel, use it. Otherwise use simple notification (pre Oreo)
        var builder : NotificationCompat.Builder
        // Before Android O there are no channels, so vibration is set on the builder; from O on it
        // comes from the channel instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = NotificationCompat.Builder(this)
                    .setVibrate(longArrayOf(0, 100, 100, 100))
        } else {
            builder = NotificationCompat.Builder(this, ensureChannel(channel, manager))
        }

        builder.setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_prilavik_notification)
                .setColor(Preferences.themeColor.value ?: 0)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setSound(Uri.parse("android.resource://${packageName}/${R.raw.notification_sound}"))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Posts with the same uniqueId replace one another; the random ids on the chat and login
        // paths make such collisions unlikely.
        manager.notify(uniqueId, builder.build())
    }

    /**
     * Only called on Android O and later, where NotificationChannel exists.
     */
    private fun ensureChannel(channel: Int, manager: NotificationManager) : String {
        var channelId : String
        var channelName : String
        var channelDescription : String
        var channelVibration : LongArray

        // Channel 1 is chat; any other value falls into the card channel.
        if (channel == 1) {
            channelId = "com.prilavik.one.CHAT_CHANNEL_ID"
            channelName = "Chat"
            channelDescription = "Chat notifications"
            channelVibration = longArrayOf(0, 100, 100, 100)
        } else {
            channelId = "com.prilavik.one.REGULAR_CHANNEL_ID"
            channelName = "Cards"
            channelDescription = "Card notifications (new cards or comments)"
            channelVibration = longArrayOf(0, 250, 100, 400, 100, 400, 100, 400, 100, 400)
        }

        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.description = channelDescription
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Preferences.themeColor.value ?: Color.WHITE
        notificationChannel.enableVibration(true)
        notificationChannel.vibrationPattern = channelVibration

        // For an id that already exists the platform updates only name and description, so
        // importance, lights and vibration set here do not change an existing channel.
        manager.createNotificationChannel(notificationChannel)

        return channelId
    }
}

/*
 * Robolectric tests of how PushListenerService turns Firebase data messages into notifications.
 * They check which activity a tap opens for card, chat and plain pushes, and how an open
 * conversation can take a chat push instead. They also check how the launcher badge count is set
 * by a push and later cleared by a card sync. Each message is built with RemoteMessage.Builder and
 * handed straight to a service created by Robolectric. setUp signs in and registers a fake
 * launcher so badge broadcasts resolve, and launcherBadge reads the count from the last such
 * broadcast.
 */
package com.prilavik.one.services

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.google.firebase.messaging.RemoteMessage
import com.prilavik.one.StubServerRule
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.idleUntil
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.cards.CardManager
import kotlinx.coroutines.experimental.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushListenerServiceTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * Getters, so each use reads the current application and a fresh shadow of its
     * NotificationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Hands a message to the app's service as Firebase does when a push arrives. */
    private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(PushListenerService::class.java)
            .onMessageReceived(RemoteMessage.Builder("one@fcm.googleapis.com").setData(mapOf(*data)).build())

    /** The count the launcher was last sent (ShortcutBadger's default badger broadcasts it). */
    private fun launcherBadge() = shadowOf(app).broadcastIntents
            .last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1)

    @Before
    fun setUp() {
        stub.signIn("anna@prilavik.test")
        // A launcher that shows badge counts.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.intent.action.BADGE_COUNT_UPDATE"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "BadgeReceiver" } })
    }

    @Test
    fun aCardPushOpensThatCardWhenTapped() {
        // The first push carries Screen 1 and the second none. The test looks the notifications up
        // by ids 7 and 8, the same as their CardId values.
        push("body" to "Travel request 7 waits", "title" to "Travel", "AppId" to "travel", "CardId" to "7", "Screen" to "1")
        push("body" to "Travel request 8 waits", "AppId" to "travel", "CardId" to "8")

        val detail = notifications.getNotification(7)
        assertEquals("Travel request 7 waits", shadowOf(detail).contentText)
        // Sending the content intent lets nextStartedActivity show what a tap opens. For card 8,
        // the saved intent is read straight from the PendingIntent's shadow instead.
        detail.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CardDetailActivity::class.java.name, opened.component!!.className)
        // The card id is expected as an int extra, though the push carried it as the string "7".
        assertEquals(7, opened.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0))
        // Without the details screen the card opens on its own in PushActivity.
        val summary = shadowOf(notifications.getNotification(8).contentIntent).savedIntent
        assertEquals(PushActivity::class.java.name, summary.component!!.className)
        assertEquals(8, summary.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0))
    }

    @Test
    fun aChatPushOpensItsConversationUnlessAnOpenChatTakesIt() {
        // Stands in for an open conversation: it sets EXTRA_PROCESSED in the broadcast's result
        // extras. The test expects that mark to stop the notification.
        val openChat = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = getResultExtras(true).putByte(ConversationActivity.EXTRA_PROCESSED, 1)
        }
        app.registerReceiver(openChat, IntentFilter(ConversationActivity.ACTION_CHAT_NOTIFICATION_RECEIVED))
        push("body" to "Seen already", "MessageType" to "30", "Url" to "https://one/chat/channels/41/messages")
        // Lets the queued broadcast run before the test checks that no notification was posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())

        app.unregisterReceiver(openChat)
        // Channel 42 appears only in the Url path, yet the tap must open ConversationActivity with
        // 42 as a long extra.
        push("body" to "Lunch?", "title" to "Boris", "MessageType" to "30", "Url" to "https://one/chat/channels/42/messages")
        idleUntil { notifications.allNotifications.isNotEmpty() }
        notifications.allNotifications.single().contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, opened.component!!.className)
        assertEquals(42L, opened.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, 0))
    }

    @Test
    fun aPlainPushOpensTheAppAndItsBadgeCountStaysUntilASyncWithoutOne() {
        push("body" to "Welcome to One", "BadgeCount" to "3")

        // With no card or chat fields, the tap target is LoginActivity, read from the
        // PendingIntent's saved intent.
        assertEquals(LoginActivity::class.java.name, shadowOf(notifications.allNotifications.single().contentIntent).savedIntent.component!!.className)
        assertEquals(3, launcherBadge())

        // The user has no open tasks left: the card sync's reply carries no badge and clears it.
        stub.server.db.put("cards", JSONObject())
        val hub = CardManager.getSource(CardManager.CardSourceType.ToDoType)
        // runBlocking makes the suspending refresh finish on the test thread before the wait for
        // the broadcast starts.
        runBlocking { hub.refresh() }
        idleUntil { launcherBadge() == 0 }
    }
}

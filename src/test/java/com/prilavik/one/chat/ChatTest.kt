/*
 * Drives the chat screens under Robolectric against a stub server whose JSON tables hold the
 * conversations and stored messages, and checks both what the screens show and what the server
 * recorded. Before each test Anna signs in, and the startup check runs on a coroutine until chat
 * has loaded two channels with two unread messages. After each test the chat data is reset and
 * awaited, so the next test starts from nothing. Tests act through real views and dialogs and wait
 * with idleUntil rather than fixed sleeps. Other users' actions and the live event feed are
 * simulated by raw HTTP posts from post(), and rows() forces a layout so that list children exist
 * to be searched.
 */
package com.prilavik.one.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.checkStartup
import com.prilavik.one.chat.conversation2.ConversationViewModel
import com.prilavik.one.chat.service.ChatBadge
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.idleUntil
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val stub = StubServerRule()

    /**
     * A getter, so each read sees the server table as it is at that moment, including edits the
     * test makes to it directly.
     */
    private val channels get() = stub.server.table("chatChannels")

    /** Anna signs in; the startup (chat enabled) connects chat, which loads her two conversations. */
    @Before
    fun signInAndStartChat() {
        stub.signIn(ANNA)
        val started = GlobalScope.launch { checkStartup(false) }
        // All three must hold: the startup job has finished, both of Anna's conversations are
        // loaded, and the badge counts two unread, so every test begins from the same state.
        idleUntil { started.isCompleted && ChatService.getChannels().value?.size == 2 && ChatBadge.unreadCount.value == 2 }
    }

    @After
    fun resetChat() {
        // Waiting for the returned job keeps the next test's setup from racing the reset.
        val reset = ChatService.resetChatData()
        idleUntil { reset.isCompleted }
    }

    @Test
    fun channelListShowsUnreadCountsAndOpeningOneShowsItsMessagesAndMarksThemRead() {
        // With an empty intent the activity shows the channel list, which the rows looked up next
        // rely on.
        val list = Robolectric.buildActivity(ConversationActivity::class.java, Intent()).setup().get()
        val rows = rows(list, R.id.channel_list)
        val team = rows.first { it.text(R.id.channel_title) == "Project team" }
        // The team channel carries one of the two unread messages counted in setup.
        assertEquals("1", team.text(R.id.channel_unread))
        assertEquals(View.VISIBLE, team.findViewById<View>(R.id.channel_unread).visibility)

        team.performClick()
        // The click does not switch content in place; it starts a new ConversationActivity whose
        // intent carries channel id 1, which the test then builds itself.
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(1L, opened.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, 0))
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, opened).setup().get()
        idleUntil { rows(conversation, R.id.message_list).any { it.hasText("Thanks, glad to be here") } }
        // Opening the channel marks it read: the badge drops from 2 to 1 and the channel's own
        // unread count reaches 0.
        idleUntil { ChatBadge.unreadCount.value == 1 && ChatService.getChannels().value!!.first { it.id == 1L }.unreadMessages == 0 }
        // The server keeps read positions per member in LastConsumed; the entry under key "1" must
        // now be message 1.
        assertEquals(1L, channels.getJSONObject("1").getJSONObject("LastConsumed").getLong("1"))
    }

    @Test
    fun aConversationTheUserIsNotInIsReportedNotFound() {
        // Channel 99 is not among Anna's channels, so the screen has to answer with an alert
        // rather than a message list.
        Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.newIntent(RuntimeEnvironment.getApplication(), 99)).setup()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_conversation_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun sendTextAndImageFailedSendLiveMessageAndTyping() {
        val activity = open(1)
        // Taking the view model from the activity's store gives the same messages list the screen
        // shows.
        val viewModel = ViewModelProviders.of(activity as FragmentActivity).get(ConversationViewModel::class.java)
        activity.findViewById<EditText>(R.id.message_input).setText("Hello team")
        activity.findViewById<View>(R.id.send_button).performClick()
        // The server's copy (live, through the Twilio feed) replaces the message shown while it was sent.
        idleUntil { viewModel.messages.value!!.any { it.message == "Hello team" && it.id > 0 } }
        assertEquals(1, viewModel.messages.value!!.count { it.message == "Hello team" })

        val picture = Uri.parse("content://media/picture/1")
        // An 8x8 PNG is served for the content URI, yet the stored attachment is expected to be
        // image/jpeg.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        activity.findViewById<View>(R.id.attach_button).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker result goes back to the request the activity started, with the picture URI as
        // its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        idleUntil { activity.findViewById<View>(R.id.attachment_layout).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.send_button).performClick()
        // The safe calls keep this polling while lastStored returns null or the message has no
        // attachment yet.
        idleUntil { lastStored(1)?.optJSONArray("Attachments")?.getJSONObject(0)?.getString("MimeType") == "image/jpeg" }

        // Boris posts with his own token, and the message must then show up in Anna's open list
        // with no action from her.
        post("chat/Channels/1/Message?clientPostId=b1", JSONObject.quote("Boris here"), BORIS)
        idleUntil { rows(activity, R.id.message_list).any { it.hasText("Boris here") } }
        // A leading slash sends this outside the API prefix and without a token; the channel's Key
        // is given as channelSid, and identity 2 must appear as Boris Lind typing.
        post("/twilio/events", JSONObject().put("op", "typing").put("channelSid", channels.getJSONObject("1").getString("Key")).put("identity", "2").toString(), null)
        idleUntil { activity.findViewById<TextView>(R.id.typing_text).run { visibility == View.VISIBLE && text.contains("Boris Lind") } }

        // Removed from the conversation meanwhile: the server refuses the message.
        channels.getJSONObject("1").getJSONArray("Members").remove(0)
        activity.findViewById<EditText>(R.id.message_input).setText("Anyone?")
        activity.findViewById<View>(R.id.send_button).performClick()
        // The refused message stays in the list flagged as failed, and the server's reason reaches
        // the user as a toast.
        idleUntil { viewModel.messages.value!!.any { it.message == "Anyone?" && it.failure } }
        idleUntil { ShadowToast.getTextOfLatestToast() == "You are not a member of this conversation" }
    }

    @Test
    fun settingsShowMembersMuteUnmuteAndAddMembers() {
        val activity = openSettings(1)
        // Channel 1 starts with three members, matching the three rows in the member list.
        idleUntil { activity.text(R.id.channel_settings_num_participants_text) == "3 participants" }
        assertEquals(3, rows(activity, R.id.channel_settings_members).size)

        activity.findViewById<View>(R.id.channel_settings_mute_toggle).performClick()
        // The first click stores one id in the channel's Muted list and switches the toggle title
        // to the unmute text; the second click empties the list and switches it back.
        idleUntil { channels.getJSONObject("1").getJSONArray("Muted").toString() == "[1]" && activity.text(R.id.channel_settings_mute_title) == activity.getString(R.string.chat_unmute_conversation) }
        activity.findViewById<View>(R.id.channel_settings_mute_toggle).performClick()
        idleUntil { channels.getJSONObject("1").getJSONArray("Muted").length() == 0 && activity.text(R.id.channel_settings_mute_title) == activity.getString(R.string.chat_mute_conversation) }

        activity.findViewById<View>(R.id.add_members_button).performClick()
        idleUntil { activity.findViewById<EditText?>(R.id.actor_search) != null }
        // The search is answered asynchronously, so the rows are waited for before a match is
        // clicked.
        activity.findViewById<EditText>(R.id.actor_search).setText("dmitri")
        idleUntil { rows(activity, R.id.actor_list).any { it.hasText("Dmitri Sova") } }
        rows(activity, R.id.actor_list).first { it.hasText("Dmitri Sova") }.performClick()
        activity.findViewById<View>(R.id.create_button).performClick()
        // Adding one person grows Members from three ids to [1,2,3,4].
        idleUntil { channels.getJSONObject("1").getJSONArray("Members").toString() == "[1,2,3,4]" }
        // Back in the settings, the new member arrives through the Twilio feed.
        idleUntil { activity.text(R.id.channel_settings_num_participants_text) == "4 participants" }
    }

    @Test
    fun settingsOpenDirectConversationLeaveAndReportAbuseAfterConfirming() {
        // Each action below finishes the settings screen, so settings are reopened before the next
        // one; var lets one name hold each new activity.
        var activity = openSettings(1)
        idleUntil { rows(activity, R.id.channel_settings_members).any { it.hasText("Boris Lind") } }
        rows(activity, R.id.channel_settings_members).first { it.hasText("Boris Lind") }.findViewById<View>(R.id.actor_conversation_button).performClick()
        // The direct conversation with Boris exists: it becomes the active one, and settings close.
        idleUntil { activity.isFinishing && ChatService.getActiveChannel().value?.id == 2L }

        activity = openSettings(1)
        activity.findViewById<View>(R.id.report_abuse_button).performClick()
        confirm()
        // The report needs confirm(); afterwards the server holds exactly one report and settings
        // close.
        idleUntil { channels.getJSONObject("1").getJSONArray("Reports").length() == 1 && activity.isFinishing }

        activity = openSettings(1)
        idleUntil { activity.findViewById<View>(R.id.leave_conversation_button).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.leave_conversation_button).performClick()
        confirm()
        idleUntil { activity.isFinishing }
        // Leaving removes id 1, turning [1,2,3] into [2,3], and the channel then drops out of the
        // local list.
        assertEquals("[2,3]", channels.getJSONObject("1").getJSONArray("Members").toString())
        idleUntil { ChatService.getChannels().value!!.none { it.id == 1L } }
    }

    @Test
    fun createGroupConversationWithNameAndMembersAndToastWhenCreateFails() {
        // EXTRA_NEW_CONVERSATION opens the member picker for a new conversation instead of an
        // existing channel.
        val activity = Robolectric.buildActivity(ConversationActivity::class.java,
                Intent().putExtra(ConversationActivity.EXTRA_NEW_CONVERSATION, true)).setup().get()
        activity.findViewById<EditText>(R.id.actor_search).setText("a")
        // The single letter matches both Boris Lind and Carla Holm; the count of 2 waits until
        // both rows are shown.
        idleUntil { rows(activity, R.id.actor_list).count { it.hasText("Boris Lind") || it.hasText("Carla Holm") } == 2 }
        rows(activity, R.id.actor_list).first { it.hasText("Boris Lind") }.performClick()
        rows(activity, R.id.actor_list).first { it.hasText("Carla Holm") }.performClick()
        // With two people picked, create first leads to a group-name field instead of creating at
        // once.
        activity.findViewById<View>(R.id.create_button).performClick()
        idleUntil { activity.findViewById<EditText?>(R.id.group_name) != null }

        // No name: the server refuses the group.
        activity.findViewById<View>(R.id.create_button).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.chat_create_conversation_error) }
        // The server still has two channels, so the refused request created nothing.
        assertEquals(2, channels.length())

        activity.findViewById<EditText>(R.id.group_name).setText("Design review")
        activity.findViewById<View>(R.id.create_button).performClick()
        idleUntil { activity.isFinishing && ChatService.getChannels().value!!.any { it.title == "Design review" } }
        // The new channel gets key "3", with the picked members first and id 1 last: [2,3,1].
        assertEquals("[2,3,1]", channels.getJSONObject("3").getJSONArray("Members").toString())
    }

    @Test
    fun unreadCountReachesTheMainScreensChatBadge() {
        // A company with the chat tab; MainViewModel shows the chat count only where offline mode is enabled.
        stub.server.db.getJSONObject("startup").put("OfflineModeEnabled", true)
                .put("HubStatuses", JSONArray().put(JSONObject().put("Type", 0)).put(JSONObject().put("Type", 2)))
        val restarted = GlobalScope.launch { checkStartup(false) }
        idleUntil { restarted.isCompleted }
        val main = Robolectric.buildActivity(com.prilavik.one.main.view.ui.MainActivity::class.java, Intent()).setup().get()
        val tabs = main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.main_tabs)
        // The chat tab's title carries the unread count in parentheses: two from setup, then three
        // after Boris's new message in channel 2.
        idleUntil { (0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text == main.getString(R.string.tab_chat) + " (2)" } }

        post("chat/Channels/2/Message?clientPostId=b2", JSONObject.quote("Are you there?"), BORIS)
        idleUntil { (0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text == main.getString(R.string.tab_chat) + " (3)" } }

        // Logging out resets chat: its channels are dropped and the Twilio client is shut down.
        val loggedOut = GlobalScope.launch { PrilavikOne.logout() }
        // A null channel list, not an empty one, is what marks chat as reset.
        idleUntil { loggedOut.isCompleted && ChatService.getChannels().value == null }
    }

    /**
     * Waits for the channel's first stub message, so callers always act on a loaded conversation.
     */
    private fun open(channelId: Long): Activity {
        val activity = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.newIntent(RuntimeEnvironment.getApplication(), channelId)).setup().get()
        idleUntil { rows(activity, R.id.message_list).any { it.hasText("Welcome to the project") } }
        return activity
    }

    private fun openSettings(channelId: Long): Activity {
        val activity = open(channelId)
        activity.findViewById<View>(R.id.settings_button).performClick()
        idleUntil { activity.findViewById<View?>(R.id.channel_settings_members) != null }
        return activity
    }

    private fun confirm() {
        // The confirmation appears only after the click is handled, so the latest dialog is polled
        // until it shows before its positive button is pressed.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Messages are stored per channel under the id as a string key; an empty array gives null, and
     * so does a channel that has no stored messages yet.
     */
    private fun lastStored(channelId: Long): JSONObject? =
            stub.server.table("chatMessages").getJSONArray(channelId.toString()).let { if (it.length() == 0) null else it.getJSONObject(it.length() - 1) }

    /** The rows a list shows, laid out. */
    private fun rows(activity: Activity, listId: Int): List<View> {
        // A missing list counts as no rows, so idleUntil can poll before the list is inflated.
        val list = activity.findViewById<RecyclerView>(listId) ?: return emptyList()
        // An explicit measure and layout makes the RecyclerView create its children; the
        // 20000-pixel height leaves room for every row the tests search for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Searches the view and all its descendants for a TextView whose whole text equals the string;
     * partial matches do not count.
     */
    private fun View.hasText(text: String): Boolean =
            (this is TextView && this.text.toString() == text) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) })

    /** Another user's call to the server, with a token the server issued to them (no token: the Twilio feed). */
    private fun post(path: String, body: String, email: String?) {
        // A leading slash means a path outside /api/v2/, used for the event feed.
        val url = if (path.startsWith("/")) stub.server.baseUrl() + path else stub.server.baseUrl() + "/api/v2/" + path
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // The stub server issues the given user a token valid for 3600 seconds, so the call counts
        // as theirs rather than the signed-in user's.
        if (email != null) connection.setRequestProperty("Authorization", "Bearer " + stub.server.issueToken(email, 3600).getString("securityToken"))
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Any status other than 200 fails the test here, before the screen is checked.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    companion object {
        const val ANNA = "anna@prilavik.test"
        const val BORIS = "boris@prilavik.test"
    }
}

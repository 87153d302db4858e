/*
 * Drives the card detail, push and hub screens under Robolectric against the server held by
 * StubServerRule, whose `db` is both the data source and the place outcomes are checked, with
 * `log` recording each request. Before each test, setUp stores startup data on the server and in
 * Preferences: three hub statuses, offline mode and offline actions. After each test, settle waits
 * until the server log stops growing. Each test opens MainActivity or a detail screen, acts on its
 * views, then polls with idleUntil until the db or the views show the outcome. The connection is
 * switched through MainTestSupport.setOnline, which broadcasts a connectivity change.
 */
package com.prilavik.one.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.cards.view.ui.CardView
import com.prilavik.one.cards.view.ui.ImportantBadgeShape
import com.prilavik.one.idleUntil
import com.prilavik.one.main.MainTestSupport.setOnline
import com.prilavik.one.main.MainTestSupport.texts
import com.prilavik.one.views
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.viewmodel.cache.ActionDao
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardScreensTest {
    /**
     * Every test reaches sign-in, the server's JSON data (`server.db`) and its request log
     * (`server.log`) through this rule.
     */
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() = MainTestSupport.setUp(stub, 0, 1, 3, extra = JSONObject().put("OfflineModeEnabled", true).put("OfflineActionsEnabled", true))

    @After
    fun settle() = MainTestSupport.settle(stub)

    /** Taps the hub's card showing [text] and opens the detail screen the tap asked for. */
    private fun openFromHub(main: MainActivity, text: String): CardDetailActivity {
        val hub = main.findViewById<RecyclerView>(R.id.HubListView)
        idleUntil { texts(hub).contains(text) }
        views(hub).filterIsInstance<CardView>().first { texts(it).contains(text) }.performClick()
        val intent = shadowOf(main).nextStartedActivityForResult
        // Only the low 16 bits are compared, because FragmentActivity puts a fragment's index into
        // the upper bits when a fragment starts an activity for a result.
        assertEquals(5555, intent.requestCode and 0xffff)
        return Robolectric.buildActivity(CardDetailActivity::class.java, intent.intent).setup().get()
    }

    /**
     * Returns every text under the view with this id, empty ones included, which callers filter
     * out.
     */
    private fun label(detail: CardDetailActivity, id: Int) = texts(detail.findViewById<View>(id))

    @Test
    fun aStreamCardOpensItsDetailWhoseActionMarksTheCardDone() {
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        // The tab label carries the task count, so waiting for "Tasks (1)" means the task stream
        // has loaded the card before it is opened.
        idleUntil { tabs.getTabAt(1)?.text == "Tasks (1)" }
        val detail = openFromHub(main, "Amount: 42.50 EUR")

        assertTrue(texts(detail.findViewById(R.id.screen_content)).contains("Status: Open"))
        assertEquals(listOf("Approve"), label(detail, R.id.left_action_button).filter { it.isNotEmpty() })
        assertEquals(listOf("Reject"), label(detail, R.id.right_action_button).filter { it.isNotEmpty() })
        // Before any action, card 101 is active in CardManager. The effect of the action is
        // checked later on the server, not here.
        assertTrue(CardManager.getCard(101)!!.active)
        detail.findViewById<View>(R.id.middle_action_button).performClick()
        // The middle button shows a list dialog of the remaining actions. Its rows are built
        // through the adapter so their texts can be read without scrolling.
        val more = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Forward"), (0 until more.adapter.count).flatMap { texts(more.adapter.getView(it, null, more)) })
        ShadowDialog.getLatestDialog().dismiss()

        detail.findViewById<View>(R.id.left_action_button).performClick()

        // Tapping the left button, Approve, is expected to change card 101's State on the server
        // to 2 and to log a method execution request.
        idleUntil { stub.server.db.getJSONObject("cards").getJSONObject("101").optInt("State") == 2 }
        assertTrue(stub.server.log.any { it.startsWith("POST /api/v2/execute/method") })
        // The card is loaded again and the task stream no longer holds it.
        idleUntil { tabs.getTabAt(1)?.text == "Tasks" }
    }

    @Test
    fun aCardNotInTheStreamIsFetchedAndShowsTheOfflineBanner() {
        stub.signIn("anna@prilavik.test")
        // Starting the detail with only a card id, for a card absent from the loaded streams,
        // makes the screen fetch it; the log check proves the single-card GET ran.
        val intent = Intent(PrilavikOne.instance, CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 103)
        val detail = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()

        idleUntil { texts(detail.findViewById(R.id.screen_content)).contains("Release 2.4 brings offline actions.") }
        assertTrue(stub.server.log.contains("GET /api/v2/cards/card/103/"))
        val banner = detail.findViewById<View>(R.id.tv_offlineheadertext)
        assertEquals(View.GONE, banner.visibility)
        // The banner stays hidden while online and appears when offline. Going back online
        // afterwards leaves the connection as the other tests expect it.
        setOnline(detail, false)
        assertEquals(View.VISIBLE, banner.visibility)
        setOnline(detail, true)
    }

    @Test
    fun aCardTheServerDoesNotKnowClosesTheDetailWithAMessage() {
        stub.signIn("anna@prilavik.test")
        // Id 999 is not among the server's cards, so the detail is expected to finish itself and
        // show the not-found toast.
        val intent = Intent(PrilavikOne.instance, CardDetailActivity::class.java).putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 999)
        val detail = Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()

        idleUntil { detail.isFinishing }
        assertEquals(detail.getString(R.string.error_card_data_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aLinkedCardShowsInPushActivityAndItClosesWhenTheCardIsDismissed() {
        stub.signIn("anna@prilavik.test")
        // PushActivity takes the card from the URL in the intent data; its path ends in card 102.
        val intent = Intent(PrilavikOne.instance, PushActivity::class.java).setData(Uri.parse("https://one.prilavik.test/cards/card/102"))
        val push = Robolectric.buildActivity(PushActivity::class.java, intent).setup().get()
        val list = push.findViewById<RecyclerView>(R.id.notification_list)
        idleUntil { texts(list).contains("The canteen is closed this Friday for repairs.") }

        // Dismissing the shown card through the list's swipe callback is expected to finish
        // PushActivity at once, which the next line checks without waiting.
        MainTestSupport.swipeAway(list, "The canteen is closed this Friday for repairs.")

        assertTrue(push.isFinishing)
    }

    @Test
    fun anActionTakenOfflineIsSentOnceOnlineAgain() {
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        val detail = openFromHub(main, "Amount: 42.50 EUR")
        // The connection drops after the detail is open and before the tap, so Approve must be
        // queued locally instead of posted.
        setOnline(main, false)

        detail.findViewById<View>(R.id.left_action_button).performClick()

        idleUntil { detail.isFinishing }
        // One stored action and an unchanged State of 0 show the request was held back. Once back
        // online, the card's State becomes 2 on the server and the local queue empties.
        assertEquals(1, ActionDao().all.size)
        assertEquals(0, stub.server.db.getJSONObject("cards").getJSONObject("101").optInt("State"))
        setOnline(main, true)
        idleUntil { stub.server.db.getJSONObject("cards").getJSONObject("101").optInt("State") == 2 }
        idleUntil { ActionDao().all.isEmpty() }
    }

    // Card actions offline, the important badge, a card update in a stream.
    @Test
    fun offlineTheActionsOfACardWithoutOfflineSupportAreDisabled() {
        // The Expense app's definition is edited on the server before sign-in, so the card's app
        // reports no offline support when the screen loads it.
        stub.server.db.getJSONObject("cardApps").getJSONObject("Expense").getJSONObject("Definition").put("IsOfflineModeSupported", false)
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        idleUntil { texts(main.findViewById(R.id.HubListView)).contains("Amount: 42.50 EUR") }
        // The detail opens while offline. The button is checked only after reconnecting, so the
        // assertion covers the state the button kept from being opened offline.
        setOnline(main, false)
        val detail = openFromHub(main, "Amount: 42.50 EUR")
        setOnline(main, true)
        assertFalse(detail.findViewById<View>(R.id.left_action_button).isEnabled)
    }

    @Test
    fun theImportantBadgeDrawsItsExclamationMarkVisibly() {
        val colours = mutableListOf<Int>()
        // This Canvas records the paint colour of each drawText call instead of drawing, so the
        // test sees the colour the badge's mark would have.
        val canvas = object : Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { colours += paint.color }
        }
        // The shape is given a size with resize before draw is called on it.
        ImportantBadgeShape(PrilavikOne.instance).apply { resize(100f, 40f) }.draw(canvas, Paint())
        // single() also requires exactly one drawText call; an alpha above zero means the mark is
        // not fully transparent.
        assertTrue(Color.alpha(colours.single()) > 0)
    }

    @Test
    fun anUpdatedCardStaysInItsStream() {
        val main = MainTestSupport.openMain(stub, "anna@prilavik.test")
        val hub = main.findViewById<RecyclerView>(R.id.HubListView)
        idleUntil { texts(hub).contains("Amount: 42.50 EUR") }
        // updateCard is called in a coroutine; once the job completes, the hub must still list the
        // card rather than drop it from its stream.
        val update = launch { CardManager.updateCard(CardManager.getCard(101)!!) }
        idleUntil { update.isCompleted }
        idleUntil { true }
        assertTrue(texts(hub).contains("Amount: 42.50 EUR"))
    }
}

/*
 * Checks MainActivity's tabs, hub list, task stream and apps list under Robolectric. Before each
 * test, MainTestSupport.setUp stores three hub statuses as startup data. Each test opens the main
 * screen for a signed-in user and polls with idleUntil until the views reflect the server data
 * held in StubServerRule. Some tests change that data, the startup flags or the connection
 * mid-test to see the screen follow. The private helpers only forward to MainTestSupport, and
 * settle lets background loads finish before the next test starts.
 */
package com.prilavik.one.main

import android.view.Menu
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() = MainTestSupport.setUp(stub, 0, 1, 3)

    @After
    fun settle() = MainTestSupport.settle(stub)

    private fun open(email: String) = MainTestSupport.openMain(stub, email)

    private fun texts(view: View?) = MainTestSupport.texts(view)

    private fun setOnline(activity: MainActivity, online: Boolean) = MainTestSupport.setOnline(activity, online)

    @Test
    fun showsTheTabsWithTheTaskBadgeAndTheOfflineState() {
        val activity = open("anna@prilavik.test")
        val tabs = activity.findViewById<TabLayout>(R.id.main_tabs)
        // The task tab's label gains its count only once the task stream has loaded, which is what
        // this waits for.
        idleUntil { tabs.getTabAt(1)?.text == "Tasks (1)" }
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Hub", "Tasks (1)", "Apps"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        // Offline, the banner shows and pull-to-refresh on the hub is disabled; both are restored
        // when the connection returns.
        setOnline(activity, false)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_offline_banner).visibility)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.HubSwipeLayout).isEnabled)
        setOnline(activity, true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_offline_banner).visibility)
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.HubSwipeLayout).isEnabled)
    }

    @Test
    fun hubShowsTheServersCardsRefreshesAndDismissesWithUndo() {
        val activity = open("anna@prilavik.test")
        val list = activity.findViewById<RecyclerView>(R.id.HubListView)
        idleUntil { texts(list).containsAll(listOf("Amount: 42.50 EUR", "The canteen is closed this Friday for repairs.")) }

        // A card the server adds shows after pulling to refresh.
        stub.server.db.getJSONObject("cards").put("104", JSONObject(stub.server.db.getJSONObject("cards").getJSONObject("102").toString())
                .put("Id", 104).put("CardDate", "2026-12-04T08:00:00Z").put("Data", JSONObject().put("Body", "Parking garage reopens")))
        // Card 104 was just added on the server as a copy of card 102 with a new id, date and
        // body, so only a refresh can bring it into the list.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.HubSwipeLayout)
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, which is what a finished pull gesture triggers.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        idleUntil { texts(list).contains("Parking garage reopens") }

        // Dismissing hides the card; the snackbar's undo brings it back.
        val before = list.adapter!!.itemCount
        // The count taken before the swipe lets the test check that exactly one row left and,
        // after undo, that the same number returned.
        MainTestSupport.swipeAway(list, "Parking garage reopens")
        idleUntil { list.adapter!!.itemCount == before - 1 }
        // The snackbar's action view exists only while the snackbar is shown, so the test waits
        // for it before clicking.
        idleUntil { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { list.adapter!!.itemCount == before && texts(list).contains("Parking garage reopens") }
    }

    @Test
    fun anEmptyTaskStreamShowsItsEmptyView() {
        // This user is expected to have an empty task stream on the server.
        val activity = open("boris@prilavik.test")
        activity.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.select()
        // The task layout does not exist until tab 1's fragment has created its view, so a null
        // lookup keeps the wait going until it exists and has stopped refreshing.
        idleUntil { activity.findViewById<View>(R.id.tasks_swipe_layout)?.let { !(it as SwipeRefreshLayout).isRefreshing } == true }
        // Tab fragments are found by tags ending in the tab index; here TAB_1 is the tasks tab.
        val tasks = activity.supportFragmentManager.findFragmentByTag("com.prilavik.one.MainActivity.TAB_1")!!.view!!
        idleUntil { tasks.findViewById<View>(R.id.no_items_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, tasks.findViewById<View>(R.id.TaskListView).visibility)

        // A recreated view shows its own empty view.
        val fragment = activity.supportFragmentManager.findFragmentByTag("com.prilavik.one.MainActivity.TAB_1")!!
        // Detaching and attaching the fragment destroys and rebuilds its view, and commitNow
        // applies this at once. The new view must then show its own empty view.
        activity.supportFragmentManager.beginTransaction().detach(fragment).attach(fragment).commitNow()
        idleUntil { fragment.view!!.findViewById<View>(R.id.no_items_view).visibility == View.VISIBLE }
    }

    @Test
    fun theNewChatActionShowsOnTheChatTabWhenChatIsEnabledAfterStart() {
        val activity = open("anna@prilavik.test")
        // The startup data is replaced after the activity has opened, with tabs 0, 1 and 2 and
        // ChatEnabled. Selecting tab 2 must then show the new-chat item, read from the activity's
        // private menu field.
        MainTestSupport.setUp(stub, 0, 1, 2, extra = JSONObject().put("OfflineModeEnabled", true).put("ChatEnabled", true))
        activity.findViewById<TabLayout>(R.id.main_tabs).getTabAt(2)!!.select()
        assertTrue(ReflectionHelpers.getField<Menu>(activity, "menu").findItem(R.id.menu_new_chat).isVisible)
    }

    @Test
    fun servicesShowTheAppCategoriesAndOpenAnAppInMicroAppActivity() {
        val activity = open("anna@prilavik.test")
        activity.findViewById<TabLayout>(R.id.main_tabs).getTabAt(2)!!.select()
        val services = activity.findViewById<RecyclerView>(R.id.services_list)
        idleUntil { texts(services).containsAll(listOf("Finance", "Expenses", "Communication", "News")) }

        // Clicks the icon whose parent row also shows "Expenses", not the label itself.
        views(services).first { it.id == R.id.apps_item_icon && texts(it.parent as View).contains("Expenses") }.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MicroAppActivity::class.java.name, started.component!!.className)
        // The app id and category id travel as extras; here they are "Expense" and 7.
        assertEquals("Expense", started.getStringExtra(MicroAppActivity.EXTRA_APP_ID))
        assertEquals(7, started.getIntExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, 0))
    }
}

/*
 * Exercises the notification center in Robolectric against a stub server. It signs a user in and
 * opens the center, then checks that the first load shows three read rows and stores the highest
 * id. It then adds a row on the server and moves the main looper five minutes ahead so the poll
 * fetches only rows newer than the stored id. Finally it reopens the center and expects the new
 * row first with its unread marker. The stored last id in AppPreferences and
 * NotificationCenterState.hasNewData carry state from one activity instance to the next.
 */
package com.prilavik.one.notificationcenter

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.util.AppPreferences
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCenterTest {
    @get:Rule
    val stub = StubServerRule()

    /** The center's rows once laid out: (title, unread marker shown). */
    private fun rows(list: RecyclerView): List<Pair<String, Boolean>> {
        // Fixed exact 1080x1920 specs give the list a size to lay rows into; only rows that are
        // laid out become children, so rows beyond the screen would be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.notification_item_title).text.toString() to (it.findViewById<View>(R.id.notification_unread).visibility == View.VISIBLE)
        }
    }

    @Test
    fun theCenterLoadsTheLatestPollsForNewOnesFlagsThemUnreadAndMarksThemRead() {
        stub.signIn("anna@prilavik.test")
        val first = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        val list = first.get().findViewById<RecyclerView>(R.id.notification_center_list)
        // The first load is asynchronous, so the test waits until the adapter holds all three rows
        // before reading them.
        idleUntil { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Reminder" to false, "Comment" to false, "New card" to false), rows(list))
        // 103 is the highest id of the first load, and the poll's since parameter is taken from
        // this stored value.
        assertEquals(103L, AppPreferences.getLong("NotificationCenterLastId", 0))
        // The first center is destroyed before the poll, so the later checks see a freshly created
        // activity.
        first.pause().stop().destroy()

        // A new notification on the server: the five-minute poll fetches only what came since and flags it.
        stub.server.table("notificationCenter").getJSONArray("anna@prilavik.test")
                .put(JSONObject().put("Id", 104).put("Title", "Approved").put("Message", "Travel request 7 was approved"))
        // Advancing the main looper's clock by five minutes is what lets the scheduled poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        idleUntil { NotificationCenterState.hasNewData.value == true }
        // count=25 and since=103 show the poll asks only for rows after the stored last id.
        assertTrue(stub.server.log.contains("GET /api/v2/notificationcenter/sync?count=25&since=103"))

        // Opening the center shows it first, marked, and marks everything read.
        val second = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup().get()
        val list2 = second.findViewById<RecyclerView>(R.id.notification_center_list)
        idleUntil { list2.adapter!!.itemCount == 4 }
        // Only the row fetched by the poll (id 104) carries the unread marker, and it comes first,
        // ahead of the older rows.
        assertEquals(listOf("Approved" to true, "Reminder" to false, "Comment" to false, "New card" to false), rows(list2))
        // Opening the center clears the new-data flag and advances the stored last id to the new
        // row's 104.
        assertEquals(false, NotificationCenterState.hasNewData.value)
        assertEquals(104L, AppPreferences.getLong("NotificationCenterLastId", 0))
    }
}

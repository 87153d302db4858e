/*
 * Robolectric tests of the app's usage timing. One checks that foreground time reaches the stub
 * server as an appSessions entry only after the process lifecycle reports the app stopped. The
 * other checks that moving from one activity to another keeps adding to the stored total. Both
 * sign in through StubServerRule first, and both use real Thread.sleep calls so the measured times
 * pass the expected values.
 */
package com.prilavik.one.push

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.notificationcenter.NotificationCenterActivity
import com.prilavik.one.util.AppPreferences
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUsageTrackerTest {
    @get:Rule
    val stub = StubServerRule()

    @Test
    fun timeInTheForegroundIsReportedWhenTheAppGoesToTheBackground() {
        // Registers the lifecycle-process initializer by hand, so ProcessLifecycleOwner exists in
        // this Robolectric run.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.prilavik.one.lifecycle-process")
        stub.signIn("anna@prilavik.test")
        val screen = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        Thread.sleep(1100)
        screen.pause().stop()
        // Stopping the activity alone sends nothing: the list stays empty until the delayed
        // process stop runs.
        assertTrue(stub.server.list("appSessions").length() == 0)

        // ProcessLifecycleOwner reports the app's stop 700 ms after its last activity stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // A total of 0 is taken as the sign that the counted time was sent and reset. The default
        // of -1 keeps a missing key from passing.
        idleUntil { AppPreferences.getLong("AppUsageReporting_Total", -1) == 0L }
        val sessions = stub.server.list("appSessions")
        assertEquals(1, sessions.length())
        // 1.1 s and more, rounded up to whole seconds.
        assertTrue(sessions.getJSONObject(0).getInt("EllapsedSeconds") >= 2)
    }

    @Test
    fun goingOnToAnotherScreenKeepsTheTimeOnBoth() {
        stub.signIn("anna@prilavik.test")
        val first = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        Thread.sleep(600)
        // The next screen starts before the first one stops.
        val second = Robolectric.buildActivity(NotificationCenterActivity::class.java).setup()
        first.pause().stop()
        Thread.sleep(600)
        second.pause().stop()
        // Each screen gets 600 ms, and the second starts before the first stops, so no gap is left
        // out. Together they give the 1200 ms the total must reach.
        assertTrue(AppPreferences.getLong("AppUsageReporting_Total", 0) >= 1200)
    }
}

/*
 * Tests of a signed-in token that has become Locked. The setup gives content access one second,
 * sets PinAuthEnabled false in the server's startup data, signs in, records the access time and
 * sleeps past that second. One test opens MainActivity with the server first unreachable and then
 * reachable, using the lock screen's refresh each time. The other test expires the token on the
 * server and follows the calls LoginActivity then makes.
 */
package com.prilavik.one.auth

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.util.LockState
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockedTokenTest {
    @get:Rule
    val stub = StubServerRule()

    /** Anna's token allows content for one second after the last call that reached the server. */
    @Before
    fun lockedToken() {
        stub.server.db.getJSONObject("settings").put("contentAccessAllowedFor", "1")
        stub.server.db.getJSONObject("startup").put("PinAuthEnabled", false)
        stub.signIn("anna@prilavik.test")
        SecurityToken.saveNetworkAccessTime()
        // This is real wall time, 100 ms past the one-second allowance, and the assert confirms
        // the Locked state before each test.
        Thread.sleep(1100)
        assertEquals(LockState.Locked, SecurityToken.currentStatus)
    }

    @Test
    fun aLockedTokenShowsTheLockScreenUntilTheStartupCheckPasses() {
        val server = PrilavikOne.serverBaseUrl
        // The server can't be reached: the startup check fails and the token stays Locked
        PrilavikOne.serverBaseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntil { main.supportFragmentManager.findFragmentByTag("LockScreenDialog") != null }
        val lock = main.supportFragmentManager.findFragmentByTag("LockScreenDialog") as DialogFragment
        val refresh = lock.view!!.findViewById<Toolbar>(R.id.toolbar)
        refresh.menu.performIdentifierAction(R.id.auth_lock_screen_refresh, 0)
        // Runs one round of looper time so the failed refresh settles before the dialog is
        // checked.
        runUntil { true }
        assertEquals(true, lock.dialog?.isShowing)

        PrilavikOne.serverBaseUrl = server
        refresh.menu.performIdentifierAction(R.id.auth_lock_screen_refresh, 0)
        runUntil { lock.dialog?.isShowing != true }
        assertEquals(LockState.Valid, SecurityToken.currentStatus)
    }

    @Test
    fun atStartALockedTokenIsRecheckedAndA511RefreshesIt() {
        val token = SecurityToken.token!!
        stub.server.expire(token)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Either outcome ends the wait: the activity finishing after its checks, or the form being
        // shown.
        runUntil { login.isFinishing || login.findViewById<View>(R.id.email_login) != null }

        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertNotEquals(token, SecurityToken.token)
        // These three calls come first, in this order: a startup check, a token refresh, and a
        // second startup check.
        assertEquals(listOf("POST /api/v2/app/startup/?deviceType=1&language=en-US", "POST /api/v2/token/refresh",
                "POST /api/v2/app/startup/?deviceType=1&language=en-US"), stub.server.log.take(3))
    }
}

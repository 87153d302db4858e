package com.prilavik.one

import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.view.View
import android.view.ViewGroup

/** Starts the stand-in server for one test and points the app's ServerBaseUrl setting at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(0)
        PrilavikOne.serverBaseUrl = server.baseUrl()
    }

    override fun after() {
        server.stop()
    }

    /** Signs a seeded user in with a token the server issued, as the web sign-in hands it over. */
    fun signIn(email: String, lifetimeSeconds: Long = 3600) {
        SecurityToken.fromJson(server.issueToken(email, lifetimeSeconds).toString())
    }
}

/** Runs the main looper until [done] holds (background work runs on real threads), at most [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** [view] and all views below it. */
fun views(view: View?): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOfNotNull(view)

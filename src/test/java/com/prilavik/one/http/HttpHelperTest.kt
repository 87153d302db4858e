/*
 * Checks HttpHelper's request building and error handling against servers run inside the test. The
 * first test points the app's base URL at a local recording HttpServer and compares the method,
 * path and headers each call arrives with. The others use the stub server's request log to see a
 * refresh and retry after an expired token, and to see that an error reply is not reused from the
 * cache. The last uses raw ServerSockets to see how a dropped connection and a connect timeout are
 * reported.
 */
package com.prilavik.one.http

import com.prilavik.one.PrilavikOne
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.SecurityToken
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.experimental.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpHelperTest {
    @get:Rule
    val stub = StubServerRule()

    @Test
    fun getAndPostCarryTheAppHeadersAndTheTokenOnlyToTheAppsOwnHost() = runBlocking {
        // Requests are handled on the server's threads, so additions to the list are synchronized.
        val seen = mutableListOf<Pair<String, Headers>>()
        // Port 0 lets the system pick a free port, which is read back below once the server is
        // bound.
        val recorder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        recorder.createContext("/") { exchange ->
            synchronized(seen) { seen.add(exchange.requestMethod + " " + exchange.requestURI to exchange.requestHeaders) }
            // The reply echoes the request path, which shows the /api/v2/ prefix HttpHelper adds
            // to relative paths.
            val body = "{\"Echo\":\"${exchange.requestURI.path}\"}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        recorder.start()
        try {
            val port = recorder.address.port
            PrilavikOne.serverBaseUrl = "http://127.0.0.1:$port"
            // With a token valid for another hour, calls to the app's host get it as a Bearer
            // header.
            SecurityToken.fromJson(JSONObject().put("securityToken", "tok-1").put("tokenType", "Bearer")
                    .put("expires", System.currentTimeMillis() / 1000 + 3600).toString())

            val got = HttpHelper.get("cards/card/7/") as ApiSuccess
            assertEquals("/api/v2/cards/card/7/", got.json.getString("Echo"))
            assertTrue(HttpHelper.post("terms/accept/2", JSONObject().put("a", 1)) is ApiSuccess)
            // Another host: the app's headers, but no token.
            HttpHelper.get("http://localhost:$port/elsewhere", withBaseUrl = false, requireToken = false)

            // Destructuring throws unless at least three requests were recorded; they come in call
            // order.
            val (get, post, other) = seen
            assertEquals("GET /api/v2/cards/card/7/", get.first)
            assertEquals("POST /api/v2/terms/accept/2", post.first)
            for ((_, headers) in listOf(get, post)) {
                assertEquals("Bearer tok-1", headers.getFirst("Authorization"))
                assertEquals("1", headers.getFirst("UserDeviceType"))
                assertEquals(PrilavikOne.versionName, headers.getFirst("X-Prilavik-MobileClient-Version"))
                assertEquals(TimeZoneUtils.utcOffset().toString(), headers.getFirst("X-Prilavik-UtcOffset"))
            }
            assertEquals("1", other.second.getFirst("UserDeviceType"))
            assertNull(other.second.getFirst("Authorization"))
        } finally {
            recorder.stop(0)
        }
    }

    @Test
    fun a511RefreshesTheTokenAndRetries() = runBlocking {
        stub.signIn("anna@prilavik.test")
        val old = SecurityToken.token!!
        // From here the stub server treats the old token as expired, so the next call is refused.
        stub.server.expire(old)

        val startup = HttpHelper.post("app/startup/?deviceType=1&language=en")

        assertEquals("Anna Berg", (startup as ApiSuccess).json.getJSONObject("UserInfo").getString("FullName"))
        assertNotEquals(old, SecurityToken.token)
        // The log shows one refused call, one refresh, then the same call repeated with the new
        // token.
        assertEquals(listOf("POST /api/v2/app/startup/?deviceType=1&language=en", "POST /api/v2/token/refresh",
                "POST /api/v2/app/startup/?deviceType=1&language=en"), stub.server.log)
    }

    @Test
    fun anErrorReplyIsNotCachedForLaterCalls() = runBlocking {
        stub.signIn("anna@prilavik.test")
        // The path has no handler on the stub server, so this first call gets an error reply.
        HttpHelper.get("no/such/list", silent = true)
        // A call that may be answered from the cache asks the server again.
        HttpHelper.get("no/such/list", forceCache = true, silent = true)
        // Two identical entries show the second call reached the server instead of reusing the
        // earlier error.
        assertEquals(listOf("GET /api/v2/no/such/list", "GET /api/v2/no/such/list"), stub.server.log)
    }

    @Test
    fun aBrokenReplyGivesApiErrorAndAConnectTimeoutGivesApiTimeout() = runBlocking {
        stub.signIn("anna@prilavik.test")
        // A server that closes each connection without answering.
        val closing = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Each accepted connection is closed at once; closing the socket in finally ends the loop
        // through an exception, which is ignored.
        Thread { try { while (true) closing.accept().close() } catch (e: Exception) { } }.start()
        // A server whose accept queue is full, so connecting to it times out.
        val full = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A backlog of 1, filled by two sockets that are never accepted, leaves no room for the
        // next connection attempt.
        val queued = List(2) { Socket("127.0.0.1", full.localPort) }
        try {
            val broken = HttpHelper.get("http://127.0.0.1:${closing.localPort}/x", withBaseUrl = false, silent = true)
            // A connection closed without a reply has to give an ApiError that is not an
            // ApiTimeout.
            assertTrue(broken is ApiError && broken !is ApiTimeout)

            val timedOut = HttpHelper.get("http://127.0.0.1:${full.localPort}/x", withBaseUrl = false, silent = true)
            assertTrue(timedOut is ApiTimeout)
        } finally {
            closing.close()
            queued.forEach { it.close() }
            full.close()
        }
    }
}

/*
 * Robolectric tests of video playback reached through the demo micro app, run against the stub
 * server of StubServerRule. openVideo rewrites the JSON from the server's apps table so every
 * Video control points at an HLS playlist there. It then opens MicroAppActivity, clicks the first
 * VideoField on the Main screen and builds VideoActivity from the intent that click started.
 * playUntil moves the main looper's clock in 50 ms steps, which also drives the player. The tests
 * read the server's tables and request log to check the token, the reported progress, resuming and
 * the refresh after an error.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import android.content.ComponentName
import com.prilavik.one.audio.services.AudioService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.microapp.view.ui.ScreenFragment
import com.prilavik.one.views.VideoField
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() {
        // The micro app's audio control connects to AudioService; the test hands its binder to bindService.
        val audio = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(PrilavikOne.instance).setComponentNameAndServiceForBindService(ComponentName(PrilavikOne.instance, AudioService::class.java),
                audio.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        stub.signIn("anna@prilavik.test")
    }

    /** Points the demo micro app's video control at one of the server's videos. */
    private fun setVideo(json: Any, id: String) {
        // Walks the whole JSON tree. An array recurses into each element and then reaches the type
        // check, which returns because an array is not a JSONObject.
        if (json is JSONArray) (0 until json.length()).forEach { setVideo(json.get(it), id) }
        if (json !is JSONObject) return
        // optString gives an empty string for a missing Type, so only objects typed Video change.
        // For id "7", Url becomes baseUrl + "/api/v2/media/video/7/index.m3u8" and VideoId becomes
        // "7".
        if (json.optString("Type") == "Video") {
            json.put("Url", stub.server.baseUrl() + "/api/v2/media/video/$id/index.m3u8").put("VideoId", id)
        }
        // Recurses into every value, including the Url just put, which stops at once because it is
        // a String.
        json.keys().forEach { setVideo(json.get(it), id) }
    }

    /** Opens the micro app's main screen and taps its video control, as a user reaches the player. */
    private fun openVideo(id: String): ActivityController<VideoActivity> {
        setVideo(stub.server.table("apps"), id)
        val app = Robolectric.buildActivity(MicroAppActivity::class.java, Intent(PrilavikOne.instance, MicroAppActivity::class.java)
                .putExtra(MicroAppActivity.EXTRA_APP_ID, "demo").putExtra(MicroAppActivity.EXTRA_APP_VERSION, "1")
                .putExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, 7)).setup().get()
        var field: VideoField? = null
        // Polls until a VideoField exists on the Main fragment; field is set inside the lambda and
        // read after the wait.
        idleUntil {
            val main = app.supportFragmentManager.findFragmentByTag("Main") as ScreenFragment?
            field = views(main?.view).filterIsInstance<VideoField>().firstOrNull()
            field != null
        }
        field!!.performClick()
        // nextStartedActivity takes the intent the click started, and building VideoActivity from
        // that same intent hands it whatever extras the field put in.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(VideoActivity::class.java, started).setup()
    }

    /** Lets the player's clock run (it follows the main looper's) until [done] holds. */
    private fun playUntil(done: () -> Boolean) = idleUntil(30000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun player(activity: VideoActivity) = activity.findViewById<PlayerView>(R.id.video_player).player!!

    @Test
    fun playsWithTheServersTokenAndReportsTheProgressOnLeaving() {
        val controller = openVideo("7")
        val player = player(controller.get())
        // Waits for at least two seconds of playback, which the progress checks below rely on.
        playUntil { player.playbackState == Player.STATE_READY && player.currentPosition >= 2000 }

        // The first key of the server's videoTokens table is taken as the token issued for this
        // play.
        val token = stub.server.table("videoTokens").keys().next()
        assertTrue(stub.server.log.contains("GET /api/v2/media/video/7/index.m3u8?token=$token"))
        // Stopping the activity is what the test relies on to send the position to the server. The
        // next line waits until the server holds an entry for the signed-in user and video 7.
        controller.pause().stop()
        idleUntil { stub.server.table("videoProgress").optJSONObject("anna@prilavik.test")?.has("7") == true }
        // The stored value is compared with 2, which is the 2000 ms played above counted in whole
        // seconds.
        assertTrue(stub.server.table("videoProgress").getJSONObject("anna@prilavik.test").getLong("7") >= 2)

        // Back in the player, playback goes on from where it was left.
        controller.start().resume()
        // The player is read from the view again after start and resume, rather than reusing the
        // one from before stopping.
        val resumed = player(controller.get())
        playUntil { resumed.playbackState == Player.STATE_READY }
        assertTrue(resumed.currentPosition >= 2000)
    }

    @Test
    fun anErrorOffersARefreshThatLoadsTheVideoAgain() {
        // This first load of video 8 ends in the error the next lines wait for.
        val controller = openVideo("8")
        val activity = controller.get()
        val refresh = activity.findViewById<View>(R.id.refresh_button)
        playUntil { refresh.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.video_general_error), ShadowToast.getTextOfLatestToast())

        // Gives the server a video 8 with one four-second segment, so the reload has something to
        // play.
        stub.server.table("videos").put("8", JSONObject().put("Title", "Safety").put("Segments", 1).put("SegmentSeconds", 4))
        refresh.performClick()
        // The button hides at the click itself, before the looper runs.
        assertEquals(View.GONE, refresh.visibility)
        playUntil { player(activity).playbackState == Player.STATE_READY }
        // Two tokens in the table, one for the failed load and one for the reload, show that
        // refreshing asks for a new token.
        assertEquals(2, stub.server.table("videoTokens").length())
    }
}

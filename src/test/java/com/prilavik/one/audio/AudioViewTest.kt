/*
 * Robolectric tests of audio playback against the stub server. setUp signs in, creates
 * AudioService and gives its binder to bindService, while the SessionRelay shadows named in
 * @Config pass session calls between controllers and the service. The first test finds the
 * AudioView on the demo micro app's Main screen and plays, seeks and pauses through its button and
 * seek bar, timing everything by the main looper in 50 ms steps. The second test drives the
 * service's session directly and then ends the service. The third calls UriPlaybackPreparer with a
 * factory that records the request headers it is given.
 */
package com.prilavik.one.audio

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.audio.services.AudioService
import com.prilavik.one.audio.services.BecomingNoisyReceiver
import com.prilavik.one.audio.services.UriPlaybackPreparer
import com.prilavik.one.audio.ui.view.AudioView
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.microapp.view.ui.ScreenFragment
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionRelay.Session::class, SessionRelay.Controller::class, SessionRelay.Transport::class])
class AudioViewTest {
    @get:Rule
    val stub = StubServerRule()
    /**
     * Kept as a controller so a test can reach the service's session token and destroy the
     * service.
     */
    private lateinit var service: ServiceController<AudioService>

    @Before
    fun setUp() {
        stub.signIn("anna@prilavik.test")
        // bindService hands the media browser the running AudioService's binder; SessionRelay carries the
        // session's calls between the view's controller and the service, as Android's session service does.
        service = Robolectric.buildService(AudioService::class.java).create()
        shadowOf(PrilavikOne.instance).setComponentNameAndServiceForBindService(ComponentName(PrilavikOne.instance, AudioService::class.java),
                service.get().onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
    }

    /** Points the demo micro app's audio control at the server's audio. */
    private fun setAudio(json: Any, url: String) {
        // Walks the JSON tree as arrays and objects nest, and gives the Url to each object typed
        // Audio at any depth.
        if (json is JSONArray) (0 until json.length()).forEach { setAudio(json.get(it), url) }
        if (json !is JSONObject) return
        if (json.optString("Type") == "Audio") json.put("Url", url)
        json.keys().forEach { setAudio(json.get(it), url) }
    }

    /** Lets the player's clock run (it follows the main looper's) until [done] holds. */
    private fun playUntil(done: () -> Boolean) = idleUntil(30000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    @Test
    fun theAudioControlsSessionPlaysSeeksAndPausesTheServersAudio() {
        setAudio(stub.server.table("apps"), stub.server.baseUrl() + "/api/v2/media/audio/welcome.mp3")
        val app = Robolectric.buildActivity(MicroAppActivity::class.java, Intent(PrilavikOne.instance, MicroAppActivity::class.java)
                .putExtra(MicroAppActivity.EXTRA_APP_ID, "demo").putExtra(MicroAppActivity.EXTRA_APP_VERSION, "1")
                .putExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, 7)).setup().get()
        var audio: AudioView? = null
        // Polls until the AudioView exists and its play button is enabled, before anything is
        // clicked.
        idleUntil {
            audio = views((app.supportFragmentManager.findFragmentByTag("Main") as ScreenFragment?)?.view).filterIsInstance<AudioView>().firstOrNull()
            audio?.findViewById<View>(R.id.audio_play_button)?.isEnabled == true
        }
        val play = audio!!.findViewById<View>(R.id.audio_play_button)
        val seekBar = audio!!.findViewById<SeekBar>(R.id.audio_seek_bar)
        val time = audio!!.findViewById<TextView>(R.id.audio_time_text)
        // The next audio-focus request is answered as granted, ahead of the click that starts
        // playback.
        shadowOf(app.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)

        play.performClick()
        // The seek bar's max is the length in whole seconds (9 or 10, as checked below), so
        // progress 3 means three seconds played.
        playUntil { seekBar.isEnabled && seekBar.progress >= 3 }
        assertTrue(stub.server.log.contains("GET /api/v2/media/audio/welcome.mp3"))
        // The server's audio lasts ten seconds, in whole MP3 frames a little less.
        assertTrue(seekBar.max in 9..10)
        // The remaining time is the duration less the position, in whole seconds.
        assertTrue(time.text.toString() in (8 - seekBar.progress..10 - seekBar.progress).map { "00:0$it" })

        // The user drags the seek bar back to one second; only the player's new position brings back eight
        // or nine seconds to go.
        val drag = shadowOf(seekBar).onSeekBarChangeListener
        // The seek bar's own listener gets the three calls of a drag, with the progress set to one
        // between start and stop.
        drag.onStartTrackingTouch(seekBar)
        seekBar.progress = 1
        drag.onStopTrackingTouch(seekBar)
        playUntil { time.text.toString() in setOf("00:08", "00:09") }
        // A progress of 1 or 2 shows the seek landed and playback went on by up to a second.
        assertTrue(seekBar.progress in 1..2)

        // A second click on the same button pauses, and the seek bar becoming disabled marks that
        // state.
        play.performClick()
        playUntil { !seekBar.isEnabled }
        val paused = time.text.toString()
        // Two seconds of looper time with no change to the remaining time show that playback
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(paused, time.text.toString())
    }

    @Test
    fun endingTheServiceWhileItPlaysLetsTheHeadphoneWatchGo() {
        // True while any registered receiver is a BecomingNoisyReceiver.
        val noisy = { shadowOf(PrilavikOne.instance).registeredReceivers.any { it.broadcastReceiver is BecomingNoisyReceiver } }
        shadowOf(PrilavikOne.instance.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // Starts playback through a controller on the service's own session token, with no
        // AudioView involved.
        MediaControllerCompat(PrilavikOne.instance, service.get().sessionToken!!).transportControls
                .playFromUri(Uri.parse(stub.server.baseUrl() + "/api/v2/media/audio/welcome.mp3"), null)
        // Registration of the receiver is taken as the sign that playback has started.
        playUntil { noisy() }
        // The task swiped away while playing ends the service.
        service.destroy()
        // Once the service is destroyed, no such receiver is registered.
        assertFalse(noisy())
    }

    @Test
    fun theAppsHeadersGoOnlyToItsOwnHostOverHttps() {
        val sent = mutableListOf<Map<String, String>>()
        // Records each header map the preparer sets as defaults, while still returning a working
        // data source.
        val factory = object : HttpDataSource.Factory {
            override fun createDataSource() = DefaultHttpDataSource.Factory().createDataSource()
            override fun setDefaultRequestProperties(properties: Map<String, String>) = apply { sent.add(properties) }
        }
        val preparer = UriPlaybackPreparer(ExoPlayer.Builder(PrilavikOne.instance).build(), factory)

        preparer.onPrepareFromUri(Uri.parse("https://127.0.0.1/media/talk.mp3"), false, null)
        assertEquals("Bearer " + SecurityToken.getToken(), sent.last()["Authorization"])
        assertEquals("1", sent.last()["UserDeviceType"])
        // Another host still gets a call, but with an empty map.
        preparer.onPrepareFromUri(Uri.parse("https://example.com/talk.mp3"), false, null)
        assertTrue(sent.last().isEmpty())
        // Plain HTTP to the same host gets no Authorization header; the other headers are not
        // checked here.
        preparer.onPrepareFromUri(Uri.parse("http://127.0.0.1/media/talk.mp3"), false, null)
        assertFalse(sent.last().containsKey("Authorization"))
    }
}

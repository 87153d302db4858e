/*
 * Robolectric tests of the in-app browser against the server StubServerRule starts for each test.
 * A link is opened through openUri from a plain host activity, and the resulting BrowserActivity
 * is checked for the headers it loads with. runDownload then acts as the system download service,
 * so each test can check what the activity does when a download succeeds, holds an image or fails.
 */
package com.prilavik.one.activities

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.http.openUri
import com.prilavik.one.idleUntil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    @get:Rule
    val stub = StubServerRule()

    private val manager get() = PrilavikOne.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    @Before
    fun setUp() {
        // Signed in before every test, so SecurityToken.getToken has the token the first test
        // expects in the Authorization header.
        stub.signIn("anna@prilavik.test")
        // FileProvider keeps its roots in a static cache, but each test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A link opened as the micro app's link action opens it, in the in-app browser. */
    private fun openLink(url: String): BrowserActivity {
        // openUri starts its intent from this bare activity; the intent is read back from its
        // shadow and used to build the BrowserActivity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        openUri(host, Uri.parse(url))
        val started = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        // Idles the main looper until the WebView reports a loaded url, so callers get an activity
        // whose page load has started.
        idleUntil { shadowOf(webView(activity)).lastLoadedUrl != null }
        return activity
    }

    /**
     * The current downloadId of the activity's DownloadViewModel; the !! fails the test if it
     * holds none.
     */
    private fun downloadId(activity: BrowserActivity) =
            ViewModelProviders.of(activity).get(DownloadViewModel::class.java).downloadId.value!!

    private fun webView(activity: BrowserActivity) = activity.findViewById<WebView>(R.id.web_view)

    private fun files(name: String) = stub.server.baseUrl() + "/api/v2/media/files/" + name

    /** Plays the system's download service for the latest request: fetches it as asked and reports how it ended. */
    private fun runDownload(activity: BrowserActivity): Long {
        val id = downloadId(activity)
        val request = shadowOf(shadowOf(manager).getRequest(id))
        val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
        // The request's own headers are sent, so the server sees the same authorization the
        // download carries.
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        // Only a 200 answer writes the file and counts as success; any other code marks the
        // request failed, which is the path the retry test takes.
        if (connection.responseCode == 200) {
            File(request.destination.path!!).apply { parentFile.mkdirs() }.writeBytes(connection.inputStream.readBytes())
            request.status = DownloadManager.STATUS_SUCCESSFUL
        } else request.status = DownloadManager.STATUS_FAILED
        // The completion broadcast carries the id, as the system's does, so the activity learns
        // which download ended.
        PrilavikOne.instance.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return id
    }

    @Test
    fun aLinkOpensWithTheAppHeadersAndTheTokenOnlyForItsOwnHost() {
        val own = openLink(files("report.pdf"))
        assertEquals(files("report.pdf"), shadowOf(webView(own)).lastLoadedUrl)
        assertEquals("Bearer " + SecurityToken.getToken(), shadowOf(webView(own)).lastAdditionalHttpHeaders["Authorization"])
        assertEquals("1", shadowOf(webView(own)).lastAdditionalHttpHeaders["UserDeviceType"])

        // The same server port under the host name localhost: only the device header is expected,
        // with no token.
        val other = openLink("http://localhost:${stub.server.port()}/news")
        assertEquals("1", shadowOf(webView(other)).lastAdditionalHttpHeaders["UserDeviceType"])
        assertNull(shadowOf(webView(other)).lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun aDownloadedFileIsSavedAndOpenedWithAViewer() {
        val saved = File(PrilavikOne.instance.getExternalFilesDir("Download"), "report.pdf")
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks the content uri and MIME type of the intent wrapped in the chooser.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.prilavik.one.provider/downloads/report.pdf"), "application/pdf")
        val viewer = ComponentName("com.example.pdf", "com.example.pdf.Viewer")
        // A viewer registered for content pdfs gives the view intent an activity to resolve to.
        shadowOf(PrilavikOne.instance.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("application/pdf")
            })
        }
        val activity = openLink(files("report.pdf"))
        // The WebView's download listener is called directly, as a WebView calls it when a link is
        // a download.
        shadowOf(webView(activity)).downloadListener.onDownloadStart(files("report.pdf"), "", "attachment; filename=report.pdf", "application/pdf", 40)
        runDownload(activity)

        // Handing the file to a chooser finishes the browser.
        idleUntil { activity.isFinishing }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(view.filterEquals(chooser.getParcelableExtra(Intent.EXTRA_INTENT)))
        // The saved file holds the Text entry of the server's files table for report.pdf, so its
        // bytes came from the server.
        assertEquals(stub.server.table("files").getJSONObject("report.pdf").getString("Text"), saved.readText())
    }

    @Test
    fun aDownloadedImageIsShownInPlace() {
        val activity = openLink(files("team.png"))
        shadowOf(webView(activity)).downloadListener.onDownloadStart(files("team.png"), "", "", "image/png", 70)
        runDownload(activity)

        val image = activity.findViewById<View>(R.id.image_display)
        idleUntil { image.visibility == View.VISIBLE }
        // An image is shown inside the browser, which stays open.
        assertEquals(false, activity.isFinishing)
    }

    @Test
    fun aFailedDownloadOffersARetryThatStartsItAgain() {
        val activity = openLink(files("report.pdf"))
        // The page is report.pdf, but the download asks for minutes.pdf, which runDownload ends as
        // failed.
        shadowOf(webView(activity)).downloadListener.onDownloadStart(files("minutes.pdf"), "", "", "application/pdf", 40)
        val first = runDownload(activity)

        val retry = activity.findViewById<View>(R.id.retry)
        idleUntil { retry.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.download_failed), activity.findViewById<android.widget.TextView>(R.id.retry_label).text)
        retry.performClick()
        assertEquals(View.GONE, retry.visibility)
        // The retry enqueues a new request for the same url under a new id.
        assertNotEquals(first, downloadId(activity))
        assertEquals(files("minutes.pdf"), shadowOf(shadowOf(manager).getRequest(downloadId(activity))).uri.toString())
    }
}

/*
 * Runs MicroAppActivity over the demo app stored in the server's apps table under key 7. Tests
 * edit that app's Definition (view models, actions, screens) and Data before or during a run to
 * steer what the activity loads and what method calls return. Before each test, the process
 * lifecycle provider is installed once per JVM, a user is signed in and binding to a media browser
 * service is made to fail. Most tests open the activity, wait with screen() until a named
 * ScreenFragment has loaded and is attached, tap controls by their visible text, and poll shown
 * texts, alerts or the server's Data and log. Some build a control with ElementFactory, or run
 * ActionRunner on a bare Activity, to test one action alone.
 */
package com.prilavik.one.microapp

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.PrilavikOne
import com.prilavik.one.StubServerRule
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.control.Action
import com.prilavik.one.control.ConfirmDialog
import com.prilavik.one.control.ElementFactory
import com.prilavik.one.control.LabelField
import com.prilavik.one.idleUntil
import com.prilavik.one.views
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.microapp.view.ui.ScreenFragment
import com.prilavik.one.push.Preferences
import com.prilavik.one.viewmodel.CardDefinition
import com.prilavik.one.viewmodel.cache.ActionDao
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.TextFieldView
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.experimental.launch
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MicroAppActivityTest {
    @get:Rule
    val stub = StubServerRule()

    companion object {
        // Kept in the companion because JUnit creates a new test instance per test, so an instance
        // field would start false each time.
        var lifecycleSet = false
    }

    /**
     * Read anew on each use, so each edit goes to the demo app record the server currently holds.
     */
    private val app get() = stub.server.table("apps").getJSONObject("7")

    @Before
    fun setUp() {
        // Sends Robolectric's log output to standard output.
        ShadowLog.stream = System.out
        // ProcessLifecycleOwner is process-wide: set it up once for all the tests of this class.
        if (!lifecycleSet) Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.prilavik.one.lifecycle-process")
        lifecycleSet = true
        // Every test starts signed in, and open() relies on that.
        stub.signIn("anna@prilavik.test")
        // No media browser service runs here: the audio control's connection fails as on a device without one.
        shadowOf(PrilavikOne.instance).declareActionUnbindable("android.media.browse.MediaBrowserService")
    }

    /**
     * Opens the demo app at version "1" under category 7, the key of the app record the tests
     * edit.
     */
    private fun open(): MicroAppActivity {
        val intent = Intent(PrilavikOne.instance, MicroAppActivity::class.java)
                .putExtra(MicroAppActivity.EXTRA_APP_ID, "demo")
                .putExtra(MicroAppActivity.EXTRA_APP_VERSION, "1")
                .putExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, 7)
        return Robolectric.buildActivity(MicroAppActivity::class.java, intent).setup().get()
    }

    /**
     * Looks the fragment up by tag on every poll, since a tag can come to name a new fragment, as
     * after Home. It returns only once content has loaded, the fragment is not detached and its
     * view is attached to the window.
     */
    private fun screen(activity: MicroAppActivity, name: String): ScreenFragment {
        var fragment: ScreenFragment? = null
        idleUntil {
            fragment = activity.supportFragmentManager.findFragmentByTag(name) as ScreenFragment?
            fragment?.contentLoaded == true && fragment?.isDetached == false && fragment?.view?.isAttachedToWindow == true
        }
        return fragment!!
    }

    /**
     * Unlike MainTestSupport.texts, this keeps only views that are shown, so content hidden by
     * visibility conditions is left out.
     */
    private fun texts(view: View?) = views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Taps the action button showing [text], as the user does. */
    private fun tap(fragment: ScreenFragment, text: String) =
            (views(fragment.view).filterIsInstance<TextView>().first { it.text.toString() == text }.parent as View).performClick()

    /** The newest alert shown after [previous] (the app shows both platform and AppCompat alerts). */
    private fun dialog(previous: Dialog? = null): Dialog {
        // Passing the previous alert lets a second alert be told apart from one still recorded as
        // the latest. Progress dialogs are skipped, since loading shows one before the real alert
        // appears.
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it != previous && it.isShowing && it !is ProgressDialog } }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Handles both kinds of alert the app shows: the AppCompat cast is tried first, then the
     * platform one.
     */
    private fun Dialog.button(which: Int) = (this as? AlertDialog)?.getButton(which) ?: (this as android.app.AlertDialog).getButton(which)

    /**
     * If the dialog has no message view, the safe call yields null and toString() turns it into
     * the text "null".
     */
    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun opensTheInitialScreenWithEveryControl() {
        val activity = open()
        val main = screen(activity, "Main")

        // The definition request path carries the category id 7.
        assertTrue(stub.server.log.any { it.startsWith("POST /api/v2/app/definition/7/") })
        // A loading dialog with the loading text was shown, and none is still showing once the
        // screen has loaded.
        val loading = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>()
        assertTrue(loading.any { shadowOf(it).message == activity.getString(com.prilavik.one.R.string.loading_dialog_text) })
        assertTrue(loading.none { it.isShowing })
        // Collects the simple class names of all views under the screen, so each control kind is
        // checked by name; the set is printed if the check fails.
        val kinds = views(main.view).map { it.javaClass.simpleName }.toSet()
        assertTrue(kinds.toString(), kinds.containsAll(listOf("TextFieldView", "LabelView", "DropdownView", "DateTimeFieldView",
                "LabelFieldView", "ActionView", "ImageElementView", "SectionView", "ListView", "TabLayout", "LayoutView",
                "WebViewField", "MapView", "BannerView", "AudioView", "VideoField")))
        // The title, the initial Load's reply, the list rows, both tabs, the search field and the tab footer.
        val texts = views(main.view).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Demo 3", "Count 3", "First", "Second", "Form", "Media", "Footer 3")))
        // The search field is recognised by its hint.
        assertTrue(views(main.view).filterIsInstance<EditText>().any { it.hint == "Search" })
    }

    @Test
    fun navigatesForwardAndBackAndPullToRefreshRunsTheRefreshAction() {
        val activity = open()
        val main = screen(activity, "Main")
        // Going forward and then Back must return the very same Main fragment (===), so Back pops
        // it off the stack rather than building a new one.
        tap(main, "Detail")
        val detail = screen(activity, "Detail")
        assertTrue(texts(detail.view).contains("Detail")) // the screen's title
        tap(detail, "Back")
        assertTrue(screen(activity, "Main") === main)

        tap(main, "Detail")
        // Home clears the stack and puts in a new Main fragment. The wait holds until the tag
        // names a fragment other than the old one.
        tap(screen(activity, "Detail"), "Home")
        idleUntil { activity.supportFragmentManager.findFragmentByTag("Main").let { it != null && it !== main } }
        val home = screen(activity, "Main")
        // No Detail fragment is left, and Back then finishes the activity.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("Detail"))
        activity.onBackPressed()
        assertTrue("ClearStack leaves nothing to go back to", activity.isFinishing)

        // The server's count is changed first, so "Count 8" can only appear after the refresh
        // action's reply is bound.
        app.getJSONObject("Data").put("count", 8)
        val swipe = views(home.view).filterIsInstance<SwipeRefreshLayout>().single()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { texts(home.view).contains("Count 8") }
    }

    @Test
    fun invokeAndConfirmInvokeSendTheScreensDataAndBindTheReplies() {
        val main = screen(open(), "Main")
        // The server's count is set to 9 and the text field to "Hello". Load must send the field
        // to the server's Data.title and bind 9 from its reply.
        app.getJSONObject("Data").put("count", 9)
        views(main.view).filterIsInstance<TextFieldView>().single().findViewById<EditText>(com.prilavik.one.R.id.text_box).setText("Hello")
        tap(main, "Load")
        idleUntil { texts(main.view).contains("Count 9") }
        assertEquals("Hello", app.getJSONObject("Data").getString("title"))
        assertTrue(texts(main.view).contains("Welcome, Hello"))

        // Save shows a confirm dialog asking for a comment. The positive button sends the typed
        // comment, which ends up in Data.comment.
        tap(main, "Save")
        var confirm = dialog()
        assertEquals("Add a comment", message(confirm))
        views(confirm.window!!.decorView).filterIsInstance<EditText>().single().setText("Looks good")
        confirm.button(DialogInterface.BUTTON_POSITIVE).performClick()
        // Save's Return parameter answers what Load stored.
        idleUntil { texts(main.view).contains("Saved Hello") }
        assertEquals("Looks good", app.getJSONObject("Data").getString("comment"))

        tap(main, "Save")
        // The earlier confirm is passed so the new dialog is not mistaken for it.
        confirm = dialog(confirm)
        views(confirm.window!!.decorView).filterIsInstance<EditText>().single().setText("Not now")
        // The negative button is followed by a check that Data.comment still holds the first
        // comment.
        confirm.button(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Cancel runs the cancel action (Discard), not Save again.
        idleUntil { app.getJSONObject("Data").optString("discarded") == "Not now" }
        assertEquals("Looks good", app.getJSONObject("Data").getString("comment"))
    }

    @Test
    fun alertSetDataAndMultiActionAndTheVisibilityCondition() {
        val main = screen(open(), "Main")
        // The label is found by its control's text rather than its view text. It starts GONE
        // because its visibility condition is false.
        val more = views(main.view).filterIsInstance<ElementView<*>>().single { (it.oneControl as? LabelField)?.text == "More details" }
        assertEquals(View.GONE, more.visibility)

        tap(main, "Alert")
        val alert = dialog()
        // The alert's text includes the current count, 3.
        assertEquals("Count is 3", message(alert))
        alert.dismiss()

        tap(main, "Show")
        idleUntil { more.visibility == View.VISIBLE }
        assertTrue(texts(main.view).contains("More details"))

        tap(main, "Hide and tell")
        // "Hide and tell" shows an alert; the label hides only after its positive button is
        // pressed, which the wait checks.
        val told = dialog(alert)
        assertEquals("Hidden", message(told))
        told.button(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { more.visibility == View.GONE }
    }

    @Test
    fun intentActionsStartTheirActivities() {
        val activity = open()
        val main = screen(activity, "Main")
        val pm = shadowOf(activity.packageManager)
        // A handler activity with a matching intent filter is registered for each action, so the
        // view, dial and share intents resolve. Each component reuses the action string as its
        // class name.
        for ((action, scheme, type) in listOf(Triple(Intent.ACTION_VIEW, "mailto", null), Triple(Intent.ACTION_DIAL, "tel", null), Triple(Intent.ACTION_SEND, null, "text/plain"))) {
            val component = ComponentName("com.example.handler", action)
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                scheme?.let { addDataScheme(it) }
                type?.let { addDataType(it) }
            })
        }
        // "Hello" in the text field feeds the site URL, the mail subject and the shared text
        // below.
        views(main.view).filterIsInstance<TextFieldView>().single().findViewById<EditText>(com.prilavik.one.R.id.text_box).setText("Hello")
        // Taps the action and waits until the activity records a started intent, which is
        // returned.
        fun started(text: String): Intent {
            tap(main, text)
            var intent: Intent? = null
            idleUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
            return intent!!
        }

        assertEquals("https://example.com/Hello", started("Site").dataString)
        // The subject's space is encoded as %20, and the body carries the count, 3.
        assertEquals("mailto:?subject=About%20Hello&body=Count%203&to=anna@prilavik.test", started("Mail").dataString)
        assertEquals("tel:+46701234567", started("Call").dataString)
        // Share wraps its intent in a chooser; the text is read from the inner intent in
        // EXTRA_INTENT.
        assertEquals("Hello", started("Share").getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        started("Other app").let {
            assertEquals(MicroAppActivity::class.java.name, it.component!!.className)
            assertEquals("other", it.getStringExtra(MicroAppActivity.EXTRA_APP_ID))
            assertEquals(8, it.getIntExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, -1))
        }
        started("Card").let {
            assertEquals(CardDetailActivity::class.java.name, it.component!!.className)
            assertEquals(42, it.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1))
        }
        started("Chat").let {
            assertEquals(ConversationActivity::class.java.name, it.component!!.className)
            assertEquals(5L, it.getLongExtra(ConversationActivity.EXTRA_CHANNEL_ID, -1))
        }
    }

    @Test
    fun anErrorReplyShowsTheErrorAndAFailedLoadOrCallAsksToRetry() {
        // Opening a ServerSocket on port 0 gets a free port, and `use` closes it, so nothing
        // listens there and connections to it are refused.
        val dead = ServerSocket(0).use { it.localPort }
        PrilavikOne.serverBaseUrl = "http://127.0.0.1:$dead"
        val activity = open()
        // With the base URL pointing at the closed port, the definition load fails and a retry
        // alert shows.
        val retry = dialog()
        assertEquals(activity.getString(com.prilavik.one.R.string.error_app_definition_timeout_message), message(retry))
        // The base URL is restored before retrying, so the retry reaches the server and the Main
        // screen loads.
        PrilavikOne.serverBaseUrl = stub.server.baseUrl()
        retry.button(DialogInterface.BUTTON_POSITIVE).performClick()
        val main = screen(activity, "Main")

        // A method call whose connection times out asks to retry (a server whose accept queue is full).
        val full = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val queued = List(2) { Socket("127.0.0.1", full.localPort) }
        PrilavikOne.serverBaseUrl = "http://127.0.0.1:${full.localPort}"
        tap(main, "Load")
        idleUntil(90000) { ShadowDialog.getLatestDialog().let { it != retry && it.isShowing && it !is ProgressDialog } }
        val timedOut = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(com.prilavik.one.R.string.error_app_method_timeout_message), message(timedOut))
        PrilavikOne.serverBaseUrl = stub.server.baseUrl()
        // Counts the method calls before retrying, so the wait can see the retry reach the server.
        val calls = stub.server.log.count { it.contains("execute/method") }
        timedOut.button(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { stub.server.log.count { it.contains("execute/method") } > calls }
        // The queued client sockets and the full server are closed once they are no longer needed.
        queued.forEach { it.close() }
        full.close()

        // The server no longer knows the app's methods.
        app.getJSONObject("Definition").getJSONArray("ViewModels").getJSONObject(0).put("Actions", JSONArray())
        // With the view model's Actions emptied on the server, Load gets an error reply, whose
        // text is shown in an alert while the activity stays open.
        tap(main, "Load")
        assertEquals("Unknown method MainVM_Load", message(dialog(timedOut)))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aCardInvokeWhileOfflineIsStoredForLaterUpload() {
        val connectivity = PrilavikOne.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device offline as far as the connectivity service
        // reports.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        Preferences.saveStartupData(JSONObject().put("OfflineActionsEnabled", true))
        // The definition is copied, so these edits do not touch the server's app record. The copy
        // is marked offline-capable with CardType 0, and its second screen is renamed.
        val definition = JSONObject(app.getJSONObject("Definition").toString()).put("IsOfflineModeSupported", true).put("CardType", 0)
        definition.getJSONArray("Screens").getJSONObject(1).put("Name", "SummaryScreen")
        val card = CardDefinition.fromJson(definition, "demo")!!
        // A bare Activity hosts the run, so the test needs no MicroAppActivity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val load = ElementFactory.create(JSONObject("{\"Type\":\"Invoke\",\"ActionName\":\"Load\"}"), 4) as Action<*>
        var queue: ActionRunner.ActionQueue? = null
        // runOn is called inside a coroutine; the wait ends once it has returned a queue.
        launch { queue = ActionRunner(card, "demo", "1", 7).runOn(activity, load, null) }
        idleUntil { queue != null }

        // Exactly one action is stored, for execute/method with method MainVM_Load. The host
        // finishes, and no method call reaches the server.
        val stored = ActionDao().getAll().single()
        assertEquals("execute/method", stored.url)
        assertEquals("MainVM_Load", JSONObject(stored.action).getString("MethodName"))
        assertTrue(activity.isFinishing)
        assertFalse(stub.server.log.any { it.contains("execute/method") })
    }

    // Screens, tabs, pickers and confirm dialogs.

    @Test
    fun aScreenWithAnEmptyTabListShowsItsItemsAndALeftScreenStopsObservingTheColors() {
        // The Detail screen is given an empty Tabs list, so its items must render without any tab.
        app.getJSONObject("Definition").getJSONArray("Screens").getJSONObject(1).put("Tabs", JSONArray())
        val activity = open()
        val main = screen(activity, "Main")
        // Counts observers on Preferences.primaryColor by reading LiveData's private mObservers
        // map.
        val observers = { (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(Preferences.primaryColor) as SafeIterableMap<*, *>).size() }
        val before = observers()
        tap(main, "Detail")
        assertTrue(texts(screen(activity, "Detail").view).contains("Back"))
        // Main's tab indicator and pull-to-refresh no longer follow the theme color once its view is gone.
        assertEquals(before - 2, observers())
    }

    @Test
    fun aTabShownWhileTheSecondPageIsOpenKeepsTheTabsInOrder() {
        // A third tab is added whose visibility is bound to ShowMore, so it appears only after
        // Show runs.
        app.getJSONObject("Definition").getJSONArray("Screens").getJSONObject(0).getJSONArray("Tabs")
                .put(JSONObject("{\"Type\":\"TabSection\",\"Text\":\"Extra\",\"Visible\":\"{ShowMore}\"}"))
        val main = screen(open(), "Main")
        val tabs = views(main.view).filterIsInstance<TabLayout>().single()
        // The second page is selected before the tab appears, so the new tab is inserted while a
        // later page is current.
        tabs.getTabAt(1)!!.select()
        tap(main, "Show")
        idleUntil { tabs.tabCount == 3 }
        // Titles are read from each tab's custom view, which holds the text; the new tab must come
        // last.
        assertEquals(listOf("Form", "Media", "Extra"), (0 until 3).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(com.prilavik.one.R.id.title_text).text.toString() })
    }

    @Test
    fun aPickerShowsTheListALoadBrings() {
        val main = screen(open(), "Main")
        // The server's options list holds one entry before Load, so the spinner's count comes from
        // Load's reply.
        app.getJSONObject("Data").put("options", JSONArray("[{\"Name\":\"Green\"}]"))
        tap(main, "Load")
        // The hint row and the one new option.
        idleUntil { views(main.view).filterIsInstance<Spinner>().single().count == 2 }
    }

    @Test
    fun aConfirmDismissedWithBackAnswersNo() {
        val activity = open()
        screen(activity, "Main")
        // A ConfirmInvoke control is built directly and run through the activity. Cancelling its
        // dialog, as Back does, must make the call return false.
        val confirm = ElementFactory.create(JSONObject("{\"Type\":\"ConfirmInvoke\",\"ActionName\":\"Save\",\"CommentText\":\"{Comment}\"}"), 4) as ConfirmDialog
        var answer: Boolean? = null
        launch { answer = activity.executeAction(confirm, null) }
        dialog().cancel()
        idleUntil { answer == false }
    }

    // View model replies and calls, date and web fields, location helpers.

    /** Opens the demo app under [appId]: view model definitions are cached per app id, so changed ones need a new id. */
    private fun openAs(appId: String) = Robolectric.buildActivity(MicroAppActivity::class.java, Intent(PrilavikOne.instance, MicroAppActivity::class.java)
            .putExtra(MicroAppActivity.EXTRA_APP_ID, appId).putExtra(MicroAppActivity.EXTRA_CATEGORY__APP_ID, 7)).setup()

    @Test
    fun repliesBindDecimalListsAndUnreadableDatesAndACopiedListIsSentAsAnArray() {
        val definition = app.getJSONObject("Definition")
        val model = definition.getJSONArray("ViewModels").getJSONObject(0)
        model.getJSONArray("DataFields").put(JSONObject("""{"Name":"Prices","IsList":true,"Type":"Decimal"}"""))
        val load = model.getJSONArray("Actions").getJSONObject(0).getJSONArray("Parameters")
        // Adds three parameters to Load with the given Direction values, each mapped to the field
        // of the same name.
        for ((direction, field) in listOf(1 to "Prices", 1 to "When", 0 to "Copy"))
            load.put(JSONObject().put("Direction", direction).put("Mapping", field).put("Name", field))
        definition.getJSONArray("Screens").getJSONObject(0).getJSONArray("Tabs").getJSONObject(0).getJSONArray("Children")
                .put(JSONObject("""{"Type":"SetData","Text":"Copy","Field":"Copy","DataType":0,"Value":"Items","Validate":false}"""))
        // Prices holds a number with a fraction and one without, and When holds text that is not a
        // date.
        app.getJSONObject("Data").put("Prices", JSONArray("[1.5,2]")).put("When", "soon")
        // A new app id is used because view model definitions are cached per id, and this
        // definition was changed.
        val main = screen(openAs("replies").get(), "Main")
        val vm = views(main.view).filterIsInstance<TextFieldView>().single().viewModel
        // BigDecimal equality depends on scale, so 2 must bind as BigDecimal("2"), not as 2.0.
        assertEquals(listOf(java.math.BigDecimal("1.5"), java.math.BigDecimal("2")), vm.getValue("Prices"))
        tap(main, "Copy")
        // Waits until the SetData control has put a value into the Copy field before Load runs.
        idleUntil { vm.getValue("Copy") != null }
        app.getJSONObject("Data").put("count", 8)
        tap(main, "Load")
        // The unreadable date must not stop the binding of the fields after it.
        idleUntil { texts(main.view).contains("Count 8") }
        // Data.Copy on the server holds the list as a JSON array whose first item is named
        // "First".
        assertEquals("First", app.getJSONObject("Data").getJSONArray("Copy").getJSONObject(0).getString("Name"))
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "tr")
    fun integerFieldsBindUnderATurkishLocale() {
        assertTrue(texts(screen(open(), "Main").view).contains("Count 3"))
    }

    @Test
    fun webContentLoadsTheWholeHtmlAndPdfAddress() {
        val media = app.getJSONObject("Definition").getJSONArray("Screens").getJSONObject(0).getJSONArray("Tabs").getJSONObject(1).getJSONArray("Children")
        // The HTML holds "%" and "#", which have meaning in URLs. The loaded data is
        // Base64-decoded to check it arrives whole.
        media.getJSONObject(0).put("HtmlContent", "<p>100% #1</p>")
        // The PDF address has two query parameters joined by "&".
        media.put(JSONObject("""{"Type":"Web","Url":"https://example.com/doc.pdf?id=1&v=2","Height":3,"IsFullScreen":false}"""))
        val (html, pdf) = views(screen(open(), "Main").view).filterIsInstance<android.webkit.WebView>().map { shadowOf(it) }
        assertTrue(String(android.util.Base64.decode(html.lastLoadData.data, 0)).startsWith("<p>100% #1</p>"))
        // The PDF is loaded through another address that carries it in its url parameter. Parsing
        // that parameter must give back the full address, second parameter included.
        assertEquals("https://example.com/doc.pdf?id=1&v=2", android.net.Uri.parse(pdf.lastLoadedUrl).getQueryParameter("url"))
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    fun anAppImageAlreadyAtTheScreensDensityIsRequestedAsItIs() {
        // The image's name already ends in @2x, and the test runs at xhdpi density.
        app.getJSONObject("Definition").getJSONArray("Screens").getJSONObject(0).getJSONArray("Tabs").getJSONObject(0).getJSONArray("Children")
                .put(JSONObject().put("Type", "Image").put("Url", stub.server.baseUrl() + "/api/v2/app/files/demo/logo@2x.png"))
        screen(open(), "Main")
        idleUntil { stub.server.log.any { it.contains("/app/files/demo/logo") } }
        // The request must end with the name as given; the full log is printed if it does not.
        assertTrue(stub.server.log.toString(), stub.server.log.any { it.endsWith("/app/files/demo/logo@2x.png") })
    }

    @Test
    fun destroyingTheActivityReleasesItsLocationDelegateAndAFailedLocationLookupGivesNone() {
        // After destroy, getInstance for the same activity must return a new delegate, so the old
        // one was released.
        val controller = openAs("demo")
        screen(controller.get(), "Main")
        val delegate = com.prilavik.one.util.LocationPermissionsDelegate.getInstance(controller.get())
        controller.destroy()
        org.junit.Assert.assertNotSame(delegate, com.prilavik.one.util.LocationPermissionsDelegate.getInstance(controller.get()))

        // A location task that failed must resume the coroutine with null rather than throwing.
        org.junit.Assert.assertNull(kotlinx.coroutines.experimental.runBlocking {
            kotlin.coroutines.experimental.suspendCoroutine<android.location.Location?> {
                com.prilavik.one.util.LocationTaskListener(it).onComplete(com.google.android.gms.tasks.Tasks.forException(Exception("Location is off")))
            }
        })
    }
}

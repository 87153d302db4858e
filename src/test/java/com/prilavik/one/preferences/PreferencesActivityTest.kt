/*
 * Robolectric tests for the settings screen and the screens it opens, each run against a stub
 * server whose db collections are set up beforehand and inspected afterwards. Those screens are
 * the profile picture, backend system credentials, the log, the change-password page, licences,
 * the support mail and log-out. Every test starts in openSettings, which writes the tenant's
 * startup data, signs in, runs StartupChecker.checkStartup off the main thread and waits for it,
 * then builds PreferencesActivity. Activities that the screen starts are only recorded, so the
 * tests rebuild them from the recorded intent to check their effects. Firebase's token comes from
 * a shadow, so no Play services are needed.
 */
package com.prilavik.one.preferences

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.auth.startup.StartupChecker
import com.prilavik.one.idleUntil
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.preferences.view.ui.ProfileActivity
import com.prilavik.one.util.UserInfo
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The iid package is listed as instrumented so that the shadow class below can stand in for
 * FirebaseInstanceId.getToken.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.firebase.iid"], shadows = [PreferencesActivityTest.ShadowFirebaseInstanceId::class])
class PreferencesActivityTest {
    /** Play services can't be reached here: Firebase issues a fixed token. */
    @Implements(FirebaseInstanceId::class)
    class ShadowFirebaseInstanceId {
        /**
         * Every call returns the same fixed token.
         */
        @Implementation
        fun getToken(): String? = "fcm-token-prefs"
    }

    /**
     * Each test reads and edits this rule's server db and request log.
     */
    @get:Rule
    val stub = StubServerRule()

    /**
     * The Robolectric application, used to build intents and to reach the shadow package manager.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs [email] in, runs the startup call as the sign-in does, and opens the settings as MainActivity's menu does. */
    private fun openSettings(email: String = "anna@prilavik.test"): PreferencesActivity {
        // The tenant: chat on, a support address, and no PIN lock (so no PIN screen comes first).
        stub.server.db.getJSONObject("startup").put("ChatEnabled", true).put("SupportEmail", "support@prilavik.test").put("PinAuthEnabled", false)
        // Firebase is initialised by this content provider on a real app start; here it is set up
        // by hand before the sign-in and startup call can ask for a token.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.prilavik.one.firebaseinitprovider")
        stub.signIn(email)
        // The AtomicBoolean carries checkStartup's result back from the CommonPool thread; the
        // wait below ends only once it is true, so a failed startup check leaves the test waiting.
        val started = AtomicBoolean()
        launch(CommonPool) { started.set(StartupChecker.checkStartup()) }
        idleUntil { started.get() }
        // Builds the activity with an explicit intent, the way the menu would start it.
        return Robolectric.buildActivity(PreferencesActivity::class.java, Intent(app, PreferencesActivity::class.java)).setup().get()
    }

    /** Also lets frames run (RecyclerView lays its rows out on one). */
    private fun idleFrames(done: () -> Boolean) = idleUntil {
        // Each pass moves the main looper on 20 ms, so frame callbacks such as RecyclerView layout
        // can run before the condition is tested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    /** An installed app (an e-mail app) whose activity takes [filter]'s intents. */
    private fun installAppFor(filter: IntentFilter) {
        // A made-up component that stands for an installed e-mail app.
        val mail = ComponentName("test.mail", "test.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        // Implicit intents resolve only to activities whose filter has CATEGORY_DEFAULT, so it is
        // added here, which also changes the filter object passed in.
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Returns the server's record for email in that collection; getJSONObject throws if no record
     * exists.
     */
    private fun seenOnServer(collection: String, email: String = "anna@prilavik.test"): JSONObject =
            stub.server.db.getJSONObject(collection).getJSONObject(email)

    @Test
    fun settingsShowTheUserAndSaveEachPushTypeOnTheServer() {
        val activity = openSettings()
        val comments = activity.findViewById<Switch>(R.id.sw_push_comment)
        val chat = activity.findViewById<Switch>(R.id.sw_push_chat)
        val mention = activity.findViewById<Switch>(R.id.push_mention)

        assertEquals("Anna Berg", activity.findViewById<TextView>(R.id.tv_username).text.toString())
        assertEquals("Version ${PrilavikOne.fullVersionName}", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        assertNotNull((activity.findViewById<ImageView>(R.id.iv_userimage).drawable as BitmapDrawable).bitmap)

        // Push as a whole on: the three types show, as the server holds them (comments and mentions on, chat off).
        activity.findViewById<Switch>(R.id.sw_push).performClick()
        // The type switches show their server state only after the push switch is turned on, so
        // the test waits for comments and mentions to appear checked.
        idleUntil { comments.visibility == View.VISIBLE && comments.isChecked && mention.isChecked }
        assertEquals(View.VISIBLE, chat.visibility)
        assertFalse(chat.isChecked)

        chat.performClick()
        comments.performClick()
        // Both clicks must reach the server before the check: chat turns on and comments turn off.
        idleUntil { seenOnServer("notificationSettings").run { getBoolean("ChatMessage") && !getBoolean("CommentOnMyCard") } }
        // Mention was not touched, so it stays as the server held it.
        assertTrue(seenOnServer("notificationSettings").getBoolean("Mention"))
        assertTrue(chat.isChecked)
        assertFalse(comments.isChecked)
    }

    @Test
    fun aPickedPictureIsUploadedAfterConfirmingAndShown() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.chgpic_layout).performClick()
        // The settings screen starts the profile for a result; Robolectric only records the
        // intent, so the test builds ProfileActivity from it.
        val forProfile = shadowOf(settings).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, forProfile.intent.component?.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, forProfile.intent).setup().get()
        assertEquals("anna@prilavik.test", profile.findViewById<TextView>(R.id.user_profile_email).text.toString())

        pickAPicture(profile)
        // Picking alone uploads nothing; the upload waits for the confirmation below.
        assertTrue(stub.server.db.getJSONObject("profilePictures").length() == 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        idleUntil { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.toast_profile_image_upload_success) }
        // The picture goes up with the content type image/jpg, whatever format was picked.
        assertEquals("image/jpg", seenOnServer("profilePictures").getString("ContentType"))
        val shown = (profile.findViewById<ImageView>(R.id.user_profile_image).drawable as BitmapDrawable).bitmap
        // The picked picture is 400 pixels wide but is shown 152 wide, so it is scaled before
        // display.
        assertEquals(152, shown.width)
        // The settings screen shows the new picture too, and learns of the upload from the result.
        assertSame(shown, (settings.findViewById<ImageView>(R.id.iv_userimage).drawable as BitmapDrawable).bitmap)
        profile.finish()
        // RESULT_OK is how the settings screen learns that an upload took place.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
    }

    /** Picture -> gallery; the gallery hands back a picture file; waits for [shown], by default the upload question. */
    private fun pickAPicture(profile: ProfileActivity, shown: () -> Boolean = { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }) {
        profile.findViewById<View>(R.id.user_profile_image).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the pick intent be started before it is read back.
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picture = File(profile.cacheDir, "picked.png")
        // A real 400x300 PNG is written so the returned Uri points at a file that can be decoded.
        picture.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the gallery's answer to the profile activity as if the user had picked the
        // file.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idleUntil(done = shown)
    }

    @Test
    fun aPictureThatCannotBeSavedIsNotOfferedForUpload() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.chgpic_layout).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        // A folder in the temporary picture file's place makes saving it fail.
        File(profile.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_image.png").mkdirs()
        // On that failure an error toast takes the place of the upload question.
        pickAPicture(profile) { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.error_profile_image_upload_failed) }
    }

    @Test
    fun decliningThePictureSendsNothingAndBringsTheOldOneBack() {
        val settings = openSettings()
        // The original bitmap is kept so the test can check it comes back after declining.
        val before = (settings.findViewById<ImageView>(R.id.iv_userimage).drawable as BitmapDrawable).bitmap
        // The picture itself opens the profile too.
        settings.findViewById<View>(R.id.iv_userimage).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        pickAPicture(profile)
        val image = profile.findViewById<ImageView>(R.id.user_profile_image)
        // The picked picture is already shown, scaled to 152 wide, while the question is open.
        assertEquals(152, (image.drawable as BitmapDrawable).bitmap.width)

        // The negative button declines the upload; idling lets the old picture be restored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(before, (image.drawable as BitmapDrawable).bitmap)
        // No request mentioning profile/image may appear in the server log.
        assertFalse(stub.server.log.any { it.contains("profile/image") })
        profile.finish()
        // Declining leaves the result as RESULT_CANCELED, so the settings screen sees no upload.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).resultCode)
    }

    @Test
    fun backendSystemsShowTheirStatusAndKeepOnlyCredentialsTheSystemAccepts() {
        val activity = openSettings()
        val accounts = activity.findViewById<View>(R.id.accounts_layout)
        // The accounts row appears only after loading completes, so the test waits before clicking
        // it.
        idleUntil { accounts.visibility == View.VISIBLE }
        accounts.performClick()

        // Returns null while the systems list is not in the view tree; otherwise it returns one
        // "name: status" string per laid-out row.
        fun rows(): List<String>? = activity.findViewById<RecyclerView>(R.id.systems_list)?.let { list ->
            (0 until list.childCount).map { i ->
                list.getChildAt(i).run { "${findViewById<TextView>(R.id.system_name).text}: ${findViewById<TextView>(R.id.system_status).text}" }
            }
        }
        // Statuses come from the server: SAP ERP has no saved logon, and CRM has one that is
        // valid.
        idleFrames { rows() == listOf("SAP ERP: NoLogonSaved", "CRM: LogonSavedAndValid") }
        activity.findViewById<RecyclerView>(R.id.systems_list).getChildAt(0).performClick()

        // The credentials form appears on a later frame, so the wait also runs frames.
        idleFrames { activity.findViewById<View>(R.id.credentials_save) != null }
        activity.findViewById<EditText>(R.id.credentials_username).setText("ABERG")
        activity.findViewById<EditText>(R.id.credentials_password).setText("wrong")
        activity.findViewById<View>(R.id.credentials_save).performClick()
        // The server rejects the login, and the toast names the system.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Login to SAP ERP failed: wrong user name or password." }
        // A rejected login stores nothing for SAP ERP.
        assertFalse(seenOnServer("systemCredentials").has("SAP ERP"))

        activity.findViewById<EditText>(R.id.credentials_password).setText("erp-Secret1")
        activity.findViewById<View>(R.id.credentials_save).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.system_save_success) }
        // Only after the server accepts the password is it stored under the system's name.
        assertEquals("erp-Secret1", seenOnServer("systemCredentials").getJSONObject("SAP ERP").getString("password"))
        // Back on the list, which shows the new status.
        idleFrames { rows() == listOf("SAP ERP: LogonSavedAndValid", "CRM: LogonSavedAndValid") }
    }

    @Test
    fun threeTapsOnTheVersionOpenTheLogWhichGoesToAnEmailApp() {
        val settings = openSettings()
        val version = settings.findViewById<View>(R.id.tv_version)
        version.performClick()
        version.performClick()
        // After two taps nothing has been started yet; the third tap opens the log.
        assertNull(shadowOf(settings).nextStartedActivity)
        version.performClick()
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals(LogActivity::class.java.name, opened.component?.className)

        val log = Robolectric.buildActivity(LogActivity::class.java, opened).setup().get()
        assertTrue(log.findViewById<TextView>(R.id.log_text).text.contains("Obtained user information"))
        // Without an app that takes ACTION_SEND for text/plain, the send intent would resolve to
        // nothing.
        installAppFor(IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain") })
        log.findViewById<Button>(R.id.log_send_button).performClick()
        val mail = shadowOf(log).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The recipient is the SupportEmail that openSettings put in the startup data.
        assertEquals(listOf("support@prilavik.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL).toList())
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)
        // The mail body holds the signed-in user and the log lines.
        assertTrue(text.contains("Logged in user: anna@prilavik.test") && text.contains("Obtained user information"))
    }

    @Test
    fun changePasswordOpensTheServersPageOnlyWhereAllowed() {
        val allowed = openSettings()
        val row = allowed.findViewById<View>(R.id.chgpwd_layout)
        idleFrames { row.visibility == View.VISIBLE }
        row.performClick()
        val page = Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(allowed).nextStartedActivity).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.change_password_web_view))
        // The page URL is built from the stub server's base URL.
        assertEquals("${stub.server.baseUrl()}/account/changepassword/", web.lastLoadedUrl)
        // The web view sends the current security token as a bearer header.
        assertEquals("Bearer ${SecurityToken.token}", web.lastAdditionalHttpHeaders["Authorization"])

        // The setting is turned off on the server, and a second user then opens settings to see
        // the row hidden.
        stub.server.db.getJSONObject("settings").put("changePasswordAllowed", false)
        val notAllowed = openSettings("boris@prilavik.test")
        idleFrames { notAllowed.findViewById<View>(R.id.chgpwd_layout).visibility == View.GONE }
    }

    @Test
    fun licencesSupportAndLogOutAfterConfirming() {
        val activity = openSettings()

        activity.findViewById<View>(R.id.licenses).performClick()
        val licences = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(licences.isShowing)
        // The licences dialog shows its notices in a WebView, which is found by searching the
        // dialog's view tree.
        val notices = shadowOf(findWebView(licences.window!!.decorView)!!)
        assertTrue(notices.lastLoadDataWithBaseURL.data.contains("Material Components for Android"))
        licences.dismiss()

        installAppFor(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("mailto") })
        activity.findViewById<View>(R.id.support_layout).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        // The mailto URI carries the support address and a subject built from string resources.
        assertEquals("mailto:?to=support@prilavik.test&subject=${activity.getString(R.string.support_request_subject, activity.getString(R.string.app_name))}",
                mail.data.toString())

        activity.findViewById<View>(R.id.logout_layout).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.logout_confirm_dialog), shadowOf(confirm).message.toString())
        // A token exists before confirming, so the later null checks show that log-out cleared it.
        assertNotNull(SecurityToken.token)
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()

        var next: Intent? = null
        // next is reassigned on each pass until the screen has started an activity.
        idleUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component?.className)
        assertNull(SecurityToken.token)
        assertNull(UserInfo.getEmail())
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree has none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findWebView(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
}

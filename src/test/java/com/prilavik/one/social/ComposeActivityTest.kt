/*
 * Robolectric tests of ComposeActivity posting through the stub server. The cases are a question
 * post, a gallery picture attached then removed then attached again, a picked file that is no
 * picture, a blank text, and a failed send that is retried. open builds the activity with its
 * intent and fills the message field, and lastPost reads the newest entry in the server's posts
 * list. A successful send is expected to finish the activity with result code 3.
 */
package com.prilavik.one.social

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.StubServerRule
import com.prilavik.one.idleUntil
import com.prilavik.one.social.view.ui.ComposeActivity
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComposeActivityTest {
    @get:Rule
    val stub = StubServerRule()

    @Before
    fun setUp() {
        stub.signIn("anna@prilavik.test")
    }

    /**
     * setup drives the activity to resumed before the text is set, so the text is in place by the
     * time the post button is clicked.
     */
    private fun open(text: String): ComposeActivity {
        val activity = Robolectric.buildActivity(ComposeActivity::class.java,
                Intent(PrilavikOne.instance, ComposeActivity::class.java)).setup().get()
        activity.findViewById<EditText>(R.id.message_text).setText(text)
        return activity
    }

    /**
     * Takes the last element of the list. On an empty list the index is -1, and getJSONObject
     * throws.
     */
    private fun lastPost(): JSONObject = stub.server.list("posts").let { it.getJSONObject(it.length() - 1) }

    @Test
    fun sendsAQuestionAndReturnsResult3() {
        val activity = open("Who has the meeting room keys?")
        activity.findViewById<View>(R.id.img_question).performClick()
        activity.findViewById<View>(R.id.compose_post_button).performClick()

        idleUntil { activity.isFinishing }
        assertEquals(3, shadowOf(activity).resultCode)
        assertEquals("anna@prilavik.test", lastPost().getString("User"))
        assertEquals("Who has the meeting room keys?", lastPost().getString("Message"))
        assertEquals("question", lastPost().getString("Type"))
    }

    @Test
    fun attachesAGalleryPictureRemovesItAndSendsItWithThePost() {
        val picture = File(PrilavikOne.instance.cacheDir, "beach.png")
        // Writes a real 64 by 48 PNG with ImageIO, so the file can be decoded as an image.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture)
        val activity = open("Team day at the beach")
        val removeIcon = activity.findViewById<View>(R.id.remove_image_icon)
        // Runs the whole pick path. The camera icon opens a dialog whose positive button starts
        // ACTION_PICK. The file's Uri is then fed back as the result a gallery would return.
        fun pickFromGallery() {
            activity.findViewById<View>(R.id.img_camera).performClick()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            // The remove icon turning visible is the sign that the picture was loaded.
            idleUntil { removeIcon.visibility == View.VISIBLE }
        }

        pickFromGallery()
        removeIcon.performClick()
        // Removal asks for confirmation first. Its positive button clears the picture, and the
        // icon is expected to go back to GONE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, removeIcon.visibility)

        pickFromGallery()
        activity.findViewById<View>(R.id.compose_post_button).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(3, shadowOf(activity).resultCode)
        assertEquals("Team day at the beach", lastPost().getString("Message"))
        // The post's Image field holds the key of the upload in the files table. It is expected as
        // image/jpg even though a PNG was picked.
        val image = stub.server.table("files").getJSONObject(lastPost().getString("Image"))
        assertEquals("image/jpg", image.getString("Type"))
        assertTrue(image.getString("Base64").isNotEmpty())
    }

    /**
     * Native graphics mode makes bitmap decoding real, so a file that is not an image fails to
     * load and the error toast appears.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedFileThatIsNoPictureIsRefusedWithAToast() {
        // The .png name alone does not make it a picture: the content is plain text.
        val notes = File(PrilavikOne.instance.cacheDir, "notes.png").apply { writeText("not a picture") }
        val activity = open("Notes")
        activity.findViewById<View>(R.id.img_camera).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.toast_err_compose_attachment) }
    }

    @Test
    fun anEmptyPostIsRefusedWithAToast() {
        // Whitespace alone counts as empty. The toast shows, the activity stays open, and no
        // social request reaches the server.
        val activity = open("   ")
        activity.findViewById<View>(R.id.compose_post_button).performClick()

        assertEquals(activity.getString(R.string.toast_post_validate), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The check covers every logged path containing social/, so the refused post must send no
        // request of any kind.
        assertTrue(stub.server.log.none { it.contains("social/") })
    }

    @Test
    fun aFailedSendOffersARetryThatSendsThePost() {
        val activity = open("Lunch at noon")
        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening
        // on it, so the send fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Points every later request at the closed port until the address is set back below.
        PrilavikOne.serverBaseUrl = "http://127.0.0.1:$closedPort"
        activity.findViewById<View>(R.id.compose_post_button).performClick()

        var retry: AlertDialog? = null
        // The latest dialog is read again on each pass, because it appears only after the send
        // fails. The retry dialog is recognised by its timeout message.
        idleUntil { retry = ShadowAlertDialog.getLatestAlertDialog(); shadowOf(retry).message == activity.getString(R.string.error_social_post_timeout_message) }
        assertFalse(activity.isFinishing)

        // Restoring the stub server's address before pressing retry lets the same post go through.
        PrilavikOne.serverBaseUrl = stub.server.baseUrl()
        retry!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(3, shadowOf(activity).resultCode)
        assertEquals("Lunch at noon", lastPost().getString("Message"))
    }
}

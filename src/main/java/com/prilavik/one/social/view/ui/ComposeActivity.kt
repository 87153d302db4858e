/*
 * Runs the screen for writing a social post. The message text goes into ComposeViewModel, a
 * question toggle switches the labels and the request fields, and an image can be attached from
 * the picker results that arrive in onActivityResult. submitPost sends a JSON body when there is
 * no attachment and a multipart body when there is one, and both go through sendPost. The fields
 * questionMode, cameraActive, attachmentUri and attachmentJob are shared state. setAttachment
 * commits attachmentUri only after its preview decode finishes, so submitPost sends only an
 * attachment that has already been shown.
 */
package com.prilavik.one.social.view.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.picker.PictureSelector
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.push.Preferences
import com.prilavik.one.social.viewmodels.ComposeViewModel
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.UserInfo
import com.prilavik.one.util.showToast
import com.prilavik.one.util.showToastText
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Implements PictureSelector, but onImageReady is empty. Picked images reach this screen through
 * onActivityResult instead.
 */
class ComposeActivity : PrilavikActivity(), PictureSelector {

    /**
     * Created lazily so the provider is only asked once the activity exists. The ViewModel kept by
     * the provider survives configuration changes.
     */
    private val viewModel: ComposeViewModel by lazy {
        ViewModelProviders.of(this)[ComposeViewModel::class.java]
    }
    private var actionBar: ActionBar? = null

    /**
     * Decides whether the request adds a question marker: "type" in the JSON body, or
     * "ActivityType" in the multipart body.
     */
    private var questionMode = false
    /**
     * Guards the camera button so that a tap while it is active does nothing. Only
     * setAttachment(null) resets it.
     */
    private var cameraActive = false

    /**
     * Set only after a preview decode succeeds, and read once by submitPost.
     */
    private var attachmentUri: Uri? = null
    /**
     * The preview decode still in flight, kept so a newer selection or a removal can cancel it.
     */
    private var attachmentJob: Job? = null

    override fun onImageReady(bitmap: Bitmap?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Specify animation to slide in to foreground
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)

        setContentView(R.layout.activity_compose)

        setupToolbar()

        // Pre-Lollipop fallback for the drop shadow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.wrapWithDropShadow(findViewById<ConstraintLayout>(R.id.compose_container), layoutInflater)
        }

        // Set compose message hint
        val messageEditText = findViewById<EditText>(R.id.message_text)
        messageEditText.hint = getString(R.string.hint_share_moment)

        // Load profile image
        val profileImage = findViewById<ImageView>(R.id.profile_image)
        UserInfo.bindProfileImage(profileImage)

        // Update ViewModel with edit text change
        findViewById<EditText>(R.id.message_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Pushes every edit into the ViewModel. The post button styling reacts through
                // viewModel.messageEmpty rather than reading the EditText.
                viewModel.message.value = s
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Logic to toggle question functionality between on/off
        findViewById<ImageView>(R.id.img_question).setOnClickListener {
            // Each tap swaps the icon, header, button label and hint between the question set and
            // the share set.
            if (!questionMode) {
                questionMode = true
                (it as ImageView).setImageResource(R.drawable.compose_button_question_active)
                findViewById<TextView>(R.id.compose_header).text = getString(R.string.title_ask_question)
                findViewById<Button>(R.id.compose_post_button).text = getString(R.string.ask)
                findViewById<EditText>(R.id.message_text).hint = getString(R.string.hint_ask_question)
            } else {
                findViewById<ImageView>(R.id.img_question).setImageResource(R.drawable.compose_button_question)
                questionMode = false
                findViewById<TextView>(R.id.compose_header).text = getString(R.string.title_share_moment)
                findViewById<Button>(R.id.compose_post_button).text = getString(R.string.post)
                findViewById<EditText>(R.id.message_text).hint = getString(R.string.hint_share_moment)
            }
        }

        // Update styling based on user preference
        viewModel.messageEmpty.observe(this, Observer { updateButtonStyle(it, Preferences.accentColor.value) })

        Preferences.accentColor.observe(this, Observer { updateButtonStyle(viewModel.messageEmpty.value, it) })

        // Wire up action to submit a social post
        val postBtn = findViewById<Button>(R.id.compose_post_button)
        postBtn.setOnClickListener {
            val message = findViewById<EditText>(R.id.message_text).text.toString()
            submitPost(message)
        }

        // Wire up action to select from camera / gallery
        val cameraBtn = findViewById<ImageView>(R.id.img_camera)
        cameraBtn.setOnClickListener {
            // A second tap does not deselect the image. Removing it goes through the remove icon
            // and confirmRemoveAttachment.
            if (!cameraActive) {
                findViewById<ImageView>(R.id.img_camera).setImageResource(
                        R.drawable.compose_button_camera_active)
                cameraActive = true
                // Hands requestImage a lambda that hides the keyboard.
                requestImage(this) {
                    setKeyboardVisible(false)
                }
            }
        }

        // Allows the UI to render before showing the keyboard
        Handler().postDelayed({
            // Focusability is switched on only here, after the delay, so the field takes focus and
            // the keyboard opens once the slide-in has run.
            findViewById<EditText>(R.id.message_text).isFocusable = true
            findViewById<EditText>(R.id.message_text).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.message_text).requestFocus()
            setKeyboardVisible(true)
        }, resources.getInteger(android.R.integer.config_longAnimTime).toLong())
    }

    /**
     * Styles the post button. It counts as enabled only when messageEmpty is exactly false, so
     * null is treated like empty. For example, with messageEmpty false and accent colour C, the
     * button gets the default background tinted C, white text and a white start icon. With
     * messageEmpty true, it gets the inactive background with no filter, and the text and icon
     * turn C.
     */
    private fun updateButtonStyle(messageEmpty: Boolean?, value: Int?) {
        value ?: return

        val enabled = messageEmpty == false

        val background = when {
            enabled -> ImageUtils.getDrawable(this, R.drawable.button_rounded_background_default).apply {
                this?.setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            }
            else -> ImageUtils.getDrawable(this, R.drawable.compose_button_background_inactive).apply {
                this?.colorFilter = null
            }
        }

        findViewById<Button>(R.id.compose_post_button).apply {
            this.background = background
            val color = if (enabled) Color.WHITE else value
            setTextColor(color)
            compoundDrawablesRelative[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        actionBar = supportActionBar
        actionBar?.apply {
            setIcon(android.R.color.transparent)
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowHomeEnabled(false)
        }
        // Keeps the cancel text in the accent colour and skips null values.
        Preferences.accentColor.observe(this, Observer {
            it ?: return@Observer
            findViewById<Button>(R.id.compose_cancel).setTextColor(it)
        })
        findViewById<Button>(R.id.compose_cancel).setOnClickListener {
            finish()
        }
    }

    /**
     * Hides the keyboard and sets the slide-out animation after the base finish. The cancel button
     * and a successful post both end up here.
     */
    override fun finish() {
        super.finish()
        this.setKeyboardVisible(false)

        // Specify animation to slide out of foreground
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_out_to_bottom)
    }

    /**
     * Showing the keyboard uses toggleSoftInput. Hiding it uses the window token of the message
     * field.
     */
    private fun setKeyboardVisible(visible: Boolean) {
        val inputMethodService = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        if (visible) {
            inputMethodService.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        } else {
            inputMethodService.hideSoftInputFromWindow(findViewById<EditText>(R.id.message_text).windowToken, 0)
        }
    }

    /**
     * Rejects blank text with a toast before any dialog or network work starts. Otherwise it hides
     * the keyboard, shows the sending dialog and builds the body on the UI coroutine.
     */
    private fun submitPost(message: String) {
        if (message.isBlank()) {
            showToast(R.string.toast_post_validate)
            return
        }
        setKeyboardVisible(false)
        showLoadingDialog(R.string.sending_dialog_text)
        launch(UI) {
            // Takes a snapshot of the attachment. An image whose preview is still decoding has not
            // set attachmentUri yet, so it is not sent.
            val uri = attachmentUri
            if (uri == null) {
                // With no attachment, the JSON body has "message" and, in question mode, "type":
                // "question".
                val postJson = JSONObject()
                postJson.put("message", message)
                if (questionMode) postJson.put("type", "question")
                sendPost("social/post", postJson)
                return@launch
            }

            // Decodes the full image for upload, separately from the sampled preview bitmap.
            val bitmap = decodeBitmap(this@ComposeActivity, uri)
            if (bitmap == null) {
                // The dialog must be hidden here because sendPost, which normally hides it, is
                // never reached on this path.
                hideLoadingDialog()
                showToastText(getString(R.string.error_compose_image_data))
                return@launch
            }
            // JPEG compression at quality 100 runs on CommonPool to keep it off the UI thread.
            val bytes = withContext(CommonPool) {
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.toByteArray()
            }
            // A name such as android_img_1700000000000.jpg, built from the current milliseconds.
            val fileName = "android_img_" + System.currentTimeMillis() + ".jpg"

            // The multipart body uses field names that differ from the JSON path: "file",
            // "ngStatusUpdate" and, in question mode, "ActivityType".
            val multipart = MultipartBuilder().apply {
                addPart(MultipartBuilder.FilePart("file", fileName, bytes, "image/jpg"))
                addPart(MultipartBuilder.StringPart("ngStatusUpdate", message))
                if (questionMode) addPart(MultipartBuilder.StringPart("ActivityType", "question"))
            }

            sendPost("social/PostMultipart", multipart)
        }
    }

    /**
     * Runs HttpHelper.post on CommonPool, then hides the loading dialog before checking the
     * outcome, so every branch starts with it closed.
     */
    internal suspend fun sendPost(endpoint: String, body: Any?) {
        val responsePost = withContext(CommonPool) { HttpHelper.post(endpoint, body) }
        this.hideLoadingDialog()

        val response = responsePost.response
        // On success it sets result code 3 for the caller and closes the screen through finish.
        if (response != null && response.isSuccessful) {
            Logger.info("Social post successful")
            setResult(3)
            finish()
        } else if (responsePost is ApiError) {
            // An ApiError offers a retry, which relaunches sendPost on the UI context with the
            // same endpoint and body.
            AlertDialogs.showAlert(
                    R.string.error_social_post_timeout,
                    R.string.error_social_post_timeout_message,
                    R.string.yes_text, { launch(UI) { sendPost(endpoint, body) } },
                    R.string.no_text)
        } else {
            // Any other failure only logs and shows a toast, and the screen stays open with the
            // text intact.
            Logger.error("Social post failed")
            showToast(R.string.error_post)
        }
    }

    private fun confirmRemoveAttachment() {
        // Confirming calls setAttachment(null), which also resets the camera button.
        AlertDialogs.showAlert(
                message = "Remove attachment?",
                positiveText = getString(R.string.yes_text),
                positiveAction = { setAttachment(null) },
                negativeText = getString(R.string.no_text))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For both request codes, a non-OK result or missing data clears the attachment, which
        // re-enables the camera button.
        when (requestCode) {
            17653 -> {
                // This branch takes the path from getPathHolder rather than from the returned
                // intent.
                val pathHolder = getPathHolder(this)
                if (resultCode == RESULT_OK && pathHolder != null) {
                    setAttachment(Uri.parse(pathHolder.path))
                } else {
                    // Null the attachment data since the result failed in some way
                    setAttachment(null)
                }
            }
            17654 -> {
                if (resultCode == RESULT_OK && data != null) {
                    setAttachment(data.data)
                } else {
                    // Null the attachment data since the result failed in some way
                    setAttachment(null)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setAttachment(uri: Uri?) {
        // Cancels any earlier decode first so that a slow, older selection cannot overwrite a
        // newer one or a removal.
        attachmentJob?.cancel()
        attachmentJob = null
        when (uri) {
            null -> {
                // Clearing resets the preview, hides the remove icon and re-arms the camera
                // button.
                attachmentUri = null
                findViewById<ImageView>(R.id.attachment_image).setImageBitmap(null)
                findViewById<ImageView>(R.id.remove_image_icon).visibility = View.GONE
                cameraActive = false
                findViewById<ImageView>(R.id.img_camera).setImageResource(R.drawable.compose_button_camera)
            }
            else -> {
                attachmentJob = launch(UI) {
                    // If the sampled decode fails, it warns, shows a toast and calls
                    // setAttachment(null) again to reset the UI.
                    val sampledBitmap = ImageUtils.decodeSampledBitmap(this@ComposeActivity, uri, 640)
                    if (sampledBitmap == null) {
                        Logger.warn("Compose message failed to set attachment: $uri")
                        showToast(R.string.toast_err_compose_attachment)
                        setAttachment(null)
                        return@launch
                    }

                    // Corrects the preview's rotation from the image's EXIF data before showing
                    // it.
                    val bitmap = ImageUtils.correctExifRotation(this@ComposeActivity, sampledBitmap, uri)
                    findViewById<ImageView>(R.id.attachment_image).setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.remove_image_icon).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.remove_image_icon).setOnClickListener {
                        confirmRemoveAttachment()
                    }
                    // The job is cleared and the URI committed only after the preview is shown, so
                    // submitPost never sends an image the user has not seen.
                    attachmentJob = null
                    attachmentUri = uri
                }
            }

        }
    }

}

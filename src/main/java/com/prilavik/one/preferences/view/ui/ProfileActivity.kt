/*
 * Runs the user profile screen: it shows the stored name, email and picture, and lets the user
 * replace the picture. A tap on the picture starts image selection. A chosen bitmap is scaled to a
 * square, shown with rounded corners and saved as a PNG. After the user confirms, that file is
 * re-read, compressed to JPEG and posted as a multipart request to "profile/image/". Only a
 * successful post updates UserInfo and sets uploadSucceeded, which finish turns into RESULT_OK for
 * the caller. A failure rebinds the view from UserInfo, and an ApiError offers a retry that reuses
 * the same body.
 */
package com.prilavik.one.preferences.view.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView

import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.image.picker.PictureSelector
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.prilavik.one.util.showToast
import com.prilavik.one.views.ScreenHeader

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.withContext

class ProfileActivity : PrilavikActivity(), PictureSelector {
    /**
     * Read only by finish and set only on a successful upload, so once true it stays true for this
     * activity instance.
     */
    private var uploadSucceeded = false

    override fun finish() {
        setResult(if (uploadSucceeded) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        super.finish()
        // Runs after super.finish and pairs with the transition in onCreate, so the screen slides
        // back out the way it came in.
        overridePendingTransition(
            R.anim.activity_slide_in_from_left,
            R.anim.activity_slide_out_to_right
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        overridePendingTransition(
            R.anim.activity_slide_in_from_right,
            R.anim.activity_slide_out_to_left
        )

        val toolBar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolBar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setDisplayShowHomeEnabled(false)
            setDisplayUseLogoEnabled(false)
        }

        val fullName = findViewById<TextView>(R.id.user_profile_name)
        fullName.text = UserInfo.getFullName()
        val email = findViewById<TextView>(R.id.user_profile_email)
        email.text = UserInfo.getEmail()

        val userProfileImage = findViewById<ImageView>(R.id.user_profile_image)
        userProfileImage.setOnClickListener {
            requestImage(this)
        }
        UserInfo.bindProfileImage(userProfileImage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A false return means the result did not belong to the picker, so it goes on to the
        // default handling.
        if (!handleActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // Upload

    private fun showUploadConfirmation(filePath: String?, img: Bitmap) {
        // The No action rebinds the image view from UserInfo, which undoes the unconfirmed preview
        // set in onImageReady.
        AlertDialogs.showDialog(
            R.string.confirm_text,
            R.string.profile_confirm_upload_photo,
            R.string.yes_text,
            { uploadImage(filePath, img) },
            R.string.no_text, { findViewById<ImageView>(R.id.user_profile_image).let { UserInfo.bindProfileImage(it) } }
        )
    }

    /**
     * Decoding and JPEG compression run on the UI context; only the network call in uploadToServer
     * leaves it. The path comes from onImageReady, which never offers an upload for an empty path.
     */
    private fun uploadImage(path: String?, img: Bitmap) = launch(UI) {
        showProgress(R.string.profile_upload_progress)

        val bitmap = BitmapFactory.decodeFile(path)
        val baos = ByteArrayOutputStream()
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, baos)
        val bytes = baos.toByteArray()

        // The part's filename is the full local path and its type is image/jpg. The bytes are JPEG
        // re-encoded from the saved PNG.
        val body = MultipartBuilder().addPart(
            MultipartBuilder.FilePart(
                "file",
                path,
                bytes,
                "image/jpg"
            )
        )

        uploadToServer(body, img)
    }

    private suspend fun uploadToServer(body: MultipartBuilder, img: Bitmap) {
        // The request runs on CommonPool; the code after it resumes on the caller's context, UI when
        // launched from uploadImage.
        val result = withContext(CommonPool) {
            HttpHelper.post("profile/image/", body)
        }
        result.also {
            // A missing response counts as a failure.
            val ok = it.response?.isSuccessful ?: false
            if (ok) {
                UserInfo.setProfileImage(img)
                uploadSucceeded = true
                showToast(R.string.toast_profile_image_upload_success)
            } else {
                // While this retry dialog is open the progress indicator stays up. Yes resends the
                // same body without re-encoding, and both No and dismiss restore the view and hide
                // progress.
                if (it is ApiError) {
                    AlertDialogs.showDialog(
                        R.string.error_picture_upload_timeout,
                        R.string.error_picture_upload_timeout_message,
                        R.string.yes_text,
                        { launch(UI) { uploadToServer(body, img) } },
                        R.string.no_text,
                        {
                            findViewById<ImageView>(R.id.user_profile_image).let { UserInfo.bindProfileImage(it) }
                            hideProgress()
                        },
                        onDismiss = {
                            findViewById<ImageView>(R.id.user_profile_image).let { UserInfo.bindProfileImage(it) }
                            hideProgress()
                        }
                    )
                    // Returning here skips the hideProgress below, which the dialog's actions
                    // handle instead.
                    return@also
                } else {
                    showToast(R.string.error_profile_image_upload_failed)
                    findViewById<ImageView>(R.id.user_profile_image).let { UserInfo.bindProfileImage(it) }
                }
            }
            // Reached on success and on failures that are not an ApiError.
            hideProgress()
        }
    }

    override fun onImageReady(img: Bitmap?) {
        if (img == null) return

        // No context is given, so this work runs off the UI thread; view changes switch back
        // through withContext(UI).
        launch {
            // 2.5 × 60.8 = 152.0, so the image becomes 152×152 pixels and its aspect ratio is not
            // preserved.
            val size = 2.5F * 60.8F
            val resizedImg = Bitmap.createScaledBitmap(img, size.toInt(), size.toInt(), true)

            val roundedImg = ImageUtils.roundBitmapCorners(resizedImg, 100)
            // The file holds the square image without rounding. The rounded copy is only displayed
            // and, on success, stored through UserInfo.
            val path: String = saveBitmapToFile(resizedImg, "temp_image.png")
            withContext(UI) {
                // A failed save leaves no file to upload, so no upload is offered.
                if (path.isEmpty()) return@withContext showToast(R.string.error_profile_image_upload_failed)
                findViewById<ImageView>(R.id.user_profile_image).setImageBitmap(roundedImg)
                showUploadConfirmation(path, roundedImg)
            }
        }
    }

    private fun saveBitmapToFile(bitmap: Bitmap, filename: String): String {
        val file: File
        try {
            // The fixed filename means each new selection overwrites the previous temporary file
            // in the app's external pictures directory.
            file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
            val fos = FileOutputStream(file)
            val bos = BufferedOutputStream(fos)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.flush()
            bos.close()
        } catch (e: IOException) {
            Logger.error("Error saving image file", e)
            // An empty string tells onImageReady the save failed; only IOException is caught here.
            return ""
        }

        return file.absolutePath
    }

    companion object
}

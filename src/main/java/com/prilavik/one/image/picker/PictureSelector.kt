package com.prilavik.one.image.picker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.io.File
import java.io.IOException

/**
 * This interface will handle all code regarding picture selection from gallery or camera.
 * All the selection/capture dialogs are also built-in.
 */
interface PictureSelector {

    /**
     * @param activity is used to find the current [CameraPathHolder].
     *
     * @return the  [CameraPathHolder] or null if the activity has been destroyed.
     */
    fun getPathHolder(activity: Activity): CameraPathHolder? {
        // The holder is a ViewModel scoped to the activity, so the stored camera path survives the
        // activity being recreated while the camera app is in front. A destroyed activity yields
        // null rather than a holder. The cast throws if the activity is not a FragmentActivity.
        return if (activity.isDestroyed) null else {
            ViewModelProviders.of(activity as FragmentActivity)
                .get(CameraPathHolder::class.java)
        }
    }

    /**
     * This function will be called once the image selection/capturing has been done.
     *
     * @param bitmap is the resulting [Bitmap] if the request has been successful.
     */
    fun onImageReady(bitmap: Bitmap?)

    /**
     * This will open a dialog to ask user if they want to select a picture either by taking
     * one from the gallery or capturing it through the camera.
     *
     * @param context is used to open the dialog.
     * @param title is the title of the dialog.
     * @param callback is extra operations we want to do once the action has been selected.
     */
    fun requestImage(context: Activity, title: String? = null, callback: (() -> Unit)? = null) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(R.string.choose_picture_capture)
            .setPositiveButton(R.string.gallery_text) { dialog, _ ->
                callback?.invoke()
                // When the implementer is a Fragment, the result is delivered to that fragment's
                // onActivityResult instead of the activity's.
                startGalleryPick(context, this as? Fragment)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.camera_text) { dialog, _ ->
                callback?.invoke()
                startCameraCapture(context, this as? Fragment)
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Handles the camera result by decoding the picture from the path stored in the
     * [CameraPathHolder].
     *
     * @param activity is the activity where this picture is loaded in.
     * @param resultCode is the activity result code that decribe the response.
     */
    fun onCameraResult(activity: Activity, resultCode: Int) {
        val holder = getPathHolder(activity)
        if (holder == null) {
            Logger.warn("Activity has been destroyed while trying to get a picture from camera.")
            return
        }
        val path = holder.path
        // A missing path means no capture was prepared, so no callback is made.
        if (path != null) {
            decodeImage(activity, Uri.parse(path), resultCode)
        }
    }

    /**
     * This handles the normal image response that is thereafter delivered to the
     * [onImageReady]. The result data is passed in as [Uri] so that it is
     * easier to load down in.
     *
     * @param activity is host activity for this operation, it will be used to load [Bitmap]
     * @param uri is the resulted uri from the [Intent] result.
     * @param resultCode is the activity result code of the [Intent] result.
     */
    fun decodeImage(activity: Activity, uri: Uri?, resultCode: Int): Job = launch {
        if (resultCode == Activity.RESULT_OK && uri != null) {
            val bitmap = decodeBitmap(activity, uri)
            // When decoding fails, onImageReady is not called; decodeBitmap shows an error dialog
            // instead. Only a cancelled or empty result reports null.
            if (bitmap != null) {
                withContext(UI) { onImageReady(bitmap) }
            }
        } else {
            withContext(UI) { onImageReady(null) }
        }
    }

    suspend fun decodeBitmap(activity: Activity, uri: Uri): Bitmap? {
        try {
            val bitmap =
                MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
            if (bitmap != null) {
                // Camera pictures may carry their orientation in EXIF metadata rather than in the
                // pixels.
                return ImageUtils.correctExifRotation(activity, bitmap, uri)
            }
        } catch (e: IOException) {
            Logger.error("There was an error getting the bitmap. Path: $uri", e)
        }
        // Reached both when getBitmap returns null and when it throws.
        AlertDialogs.show("Could not process image.")
        return null
    }

    /**
     * This is handling the result response of the camera or gallery request.
     *
     * @param activity is the [Activity] which opened this picker or is currently active.
     * @param requestCode is the specified code from the [Intent] result.
     * @param resultCode is the result the [Intent] returned. so [Activity.RESULT_OK] etc.
     * @param data is the result data if any.
     *
     * @return true if the request was handled here, false otherwise.
     */
    fun handleActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (activity == null) return false
        // These request codes must match the ones used in startCameraCapture and startGalleryPick.
        // Any other code returns false so the caller can route it elsewhere.
        return when (requestCode) {
            // camera capture request
            17653 -> {
                onCameraResult(activity, resultCode)
                return true
            }

            // gallery pick request
            17654 -> {
                decodeImage(activity, data?.data, resultCode)
                return true
            }

            else -> false
        }
    }

    /**
     * This is the internal method for handling the camera capture.
     *
     * @return the launched [Job] which was used to start capturing.
     */
    private fun startCameraCapture(activity: Activity, fragment: Fragment?): Job = launch {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no camera app installed nothing is launched and onImageReady is never called.
        if (captureIntent.resolveActivity(activity.packageManager) != null) {
            val picFile: File? = try {
                createCameraFile(activity)
            } catch (e: IOException) {
                Logger.error("Could not create file for image caching", e)
                null
            }
            // If the file could not be created, the capture is silently skipped.
            picFile?.let { file ->
                val photoURI: Uri = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".provider",
                    file
                )
                // With EXTRA_OUTPUT the camera writes the full-size picture to this file instead
                // of returning only a thumbnail.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                (activity as? PrilavikActivity)?.hideKeyboard()
                if (fragment != null) {
                    fragment.startActivityForResult(captureIntent, 17653)
                } else {
                    activity.startActivityForResult(captureIntent, 17653)
                }
            }
        }
    }

    /**
     * Stores the path of the temporary camera file in the [CameraPathHolder].
     *
     * @return the [File] where the picture should be saved.
     */
    private fun createCameraFile(activity: Activity): File {
        // Every capture reuses this same file name, so the previous temporary picture is
        // overwritten.
        val picturesDir = File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cam_temp")
        val holder = this.getPathHolder(activity)
        // The "file:" prefix makes Uri.parse in onCameraResult give a file Uri. The path must be
        // stored before the camera starts, because the capture result returns no data pointing to
        // the picture.
        holder?.path = "file:${picturesDir.absolutePath}"
        return picturesDir
    }

    /**
     * This will open the gallery so the user can pick a image using intent.
     */
    private fun startGalleryPick(activity: Activity, fragment: Fragment?) {
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        pickIntent.type = "image/*"
        (activity as? PrilavikActivity)?.hideKeyboard()
        if (fragment != null) {
            fragment.startActivityForResult(pickIntent, 17654)
        } else {
            activity.startActivityForResult(pickIntent, 17654)
        }
    }

    /**
     * This is a holder object that will hold the path of the temporary camera file we need to
     * come back to in [onCameraResult].
     */
    class CameraPathHolder : ViewModel() {
        var path: String? = null
    }
}

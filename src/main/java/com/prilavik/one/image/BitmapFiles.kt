/*
 * Writes a bitmap to one fixed JPEG file in the app's private storage and returns its path, so
 * another caller can later decode it back by that path.
 */
package com.prilavik.one.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.prilavik.one.util.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves this [Bitmap] to a temporary file and returns the file's path.
 */
fun Bitmap.saveBitmap(context: Context): String {
    val path = context.getDir("image_transport", Context.MODE_PRIVATE)
    // Every save uses this same file name, so each call overwrites the image saved before it.
    val file = File(path, "temp_img")
    try {
        FileOutputStream(file).use { out ->
            this.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
    } catch (ex: IOException) {
        Logger.logError("There was an error accessing the temp file.")
    }
    // The path is returned even when the write failed.
    return file.toString()
}

/**
 * Loads the [Bitmap] stored at [path].
 */
fun loadBitmap(path: String): Bitmap? =
    try {
        // decodeFile returns null when the file is missing or cannot be decoded.
        BitmapFactory.decodeFile(path)
    } catch (ex: IOException) {
        Logger.logError("There was an error loading the file from: $path")
        null
    }

package com.prilavik.one.http

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.prilavik.one.activities.BrowserActivity
import com.prilavik.one.util.Logger
import java.util.TimeZone

object TimeZoneUtils {
    /**
     * The device's current offset from UTC in minutes, e.g. 120 for UTC+2 (daylight time included),
     * sent as X-Prilavik-UtcOffset.
     */
    @JvmStatic
    fun utcOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    @JvmStatic
    fun getUtcOffset(): Int = utcOffset()

    @JvmStatic
    fun currentUtcOffset(): Int = utcOffset()

    /**
     * Opens [uri] in another app (ACTION_VIEW); false if no app can.
     */
    @JvmStatic
    fun openExternally(activity: Activity, uri: Uri): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        true
    } catch (e: ActivityNotFoundException) {
        Logger.warn("No app to open $uri", e)
        false
    }
}

/**
 * Opens a link: http(s) in the app's BrowserActivity, anything else in another app. False if it
 * could not be opened.
 */
fun openUri(context: Context, uri: Uri): Boolean {
    val scheme = uri.scheme?.toLowerCase()
    return if (scheme == "http" || scheme == "https") {
        context.startActivity(Intent(context, BrowserActivity::class.java).setData(uri))
        true
    } else if (context is Activity) {
        TimeZoneUtils.openExternally(context, uri)
    } else try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

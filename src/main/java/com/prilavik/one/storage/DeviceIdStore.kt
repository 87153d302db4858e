package com.prilavik.one.storage

import android.annotation.SuppressLint
import android.provider.Settings
import com.prilavik.one.PrilavikOne

object DeviceIdStore {
    /** The device id sent to the server: Android's ANDROID_ID. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun deviceId(): String? = Settings.Secure.getString(PrilavikOne.instance.contentResolver, Settings.Secure.ANDROID_ID)
}

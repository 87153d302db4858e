package com.prilavik.one.storage

import com.prilavik.one.util.AppPreferences

object PinCodeStore {
    /** The PIN the user registered, or null. */
    @JvmStatic
    fun getPinCode(): String? = AppPreferences.getString("com.prilavik.one.PREF_KEY_PIN", null)
}

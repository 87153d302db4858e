package com.prilavik.one.util

import android.content.Context
import android.content.SharedPreferences
import com.prilavik.one.PrilavikOne

/**
 * The app's one SharedPreferences file, reached as [sharedPreferences], [preferences] or [prefs].
 */
object AppPreferences {
    /** The framework keeps one instance per file, so this is the same object on every read. */
    @JvmStatic
    val sharedPreferences: SharedPreferences
        get() = PrilavikOne.instance.getSharedPreferences(PrilavikOne.instance.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    val preferences: SharedPreferences
        get() = sharedPreferences

    @JvmStatic
    val prefs: SharedPreferences
        get() = sharedPreferences

    @JvmStatic
    fun edit(): SharedPreferences.Editor = sharedPreferences.edit()

    @JvmStatic
    fun getString(key: String, defValue: String?): String? = sharedPreferences.getString(key, defValue)

    @JvmStatic
    fun getLong(key: String, defValue: Long): Long = sharedPreferences.getLong(key, defValue)

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean): Boolean = sharedPreferences.getBoolean(key, defValue)
}

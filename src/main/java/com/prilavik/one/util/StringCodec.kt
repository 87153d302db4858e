package com.prilavik.one.util

import android.util.Base64

/**
 * Reversible encoding of the cache's stored strings: UTF-8 bytes as Base64 text.
 */
object StringCodec {
    @JvmStatic
    fun encode(value: String): String = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    @JvmStatic
    fun decode(value: String): String = String(Base64.decode(value, Base64.NO_WRAP), Charsets.UTF_8)
}

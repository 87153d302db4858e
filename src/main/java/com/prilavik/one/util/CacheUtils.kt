package com.prilavik.one.util

import com.prilavik.one.PrilavikOne

object CacheUtils {
    /**
     * Empties the in-memory response cache and the app's cache directory.
     */
    @JvmStatic
    fun clearAll() {
        ResponseCache.clear()
        PrilavikOne.instance.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}

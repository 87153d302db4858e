package com.prilavik.one.util

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of response bodies by request URL, for the process's lifetime.
 */
object ResponseCache {
    private val entries = ConcurrentHashMap<String, String>()

    operator fun get(url: String): String? = entries[url]

    fun put(url: String, value: String) {
        entries[url] = value
    }

    fun remove(url: String) {
        entries.remove(url)
    }

    fun clear() = entries.clear()
}

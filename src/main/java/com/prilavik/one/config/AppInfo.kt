package com.prilavik.one.config

/**
 * Facts about the installed app, set at startup by PrilavikOne.
 */
object AppInfo {
    @JvmStatic
    var packageName: String? = null
}

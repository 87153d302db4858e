package com.prilavik.one.config

object AppConfig {
    /** Name of the SharedPreferences file earlier versions kept the token in. */
    const val PREFERENCES_NAME = "PrilavikOnePreferences"
}

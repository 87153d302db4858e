package com.prilavik.one.state

/**
 * The signed-in session, by the user key it was started for; null when signed out.
 */
object SessionState {
    @Volatile
    private var current: String? = null

    @JvmStatic
    fun getCurrent(): String? = current

    @JvmStatic
    fun setCurrent(session: String?) {
        current = session
    }
}

package com.prilavik.one.account

/**
 * The user key (email) typed on the login form, kept in memory until sign-in ends.
 */
object UserKeyStore {
    @JvmStatic
    @Volatile
    var temporaryKey: String? = null
}

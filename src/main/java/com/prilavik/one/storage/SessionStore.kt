package com.prilavik.one.storage

import com.prilavik.one.account.UserKeyStore
import com.prilavik.one.util.UserInfo
import java.net.URLEncoder

/**
 * The user name of the session being signed in: the key typed on the login form, else the
 * signed-in user's email. URL-encoded (x-www-form-urlencoded), like UserInfo's encoded email.
 */
object SessionStore {
    @JvmStatic
    val username: String?
        get() = UserKeyStore.temporaryKey?.let { URLEncoder.encode(it, Charsets.UTF_8.name()) } ?: UserInfo.getEncodedEmail()
}

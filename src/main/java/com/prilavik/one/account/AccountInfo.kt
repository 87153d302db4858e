package com.prilavik.one.account

import com.prilavik.one.util.UserInfo

/**
 * The last signed-in account.
 */
object AccountInfo {
    /** The account's email, URL-encoded; null if none. */
    @JvmStatic
    val encodedEmail: String?
        get() = UserInfo.getEncodedEmail()
}

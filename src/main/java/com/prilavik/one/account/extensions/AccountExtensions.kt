package com.prilavik.one.account.extensions

import com.prilavik.one.account.AccountInfo

/**
 * The login name to prefill, URL-encoded; with [stripDomain] the part after "@" is left out.
 */
fun AccountInfo.loginName(stripDomain: Boolean): String? =
    encodedEmail?.let { if (stripDomain) it.substringBefore("%40") else it }

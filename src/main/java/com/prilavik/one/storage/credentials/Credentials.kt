package com.prilavik.one.storage.credentials

import com.prilavik.one.storage.SessionStore

/** The URL-encoded user name, see [SessionStore.username]. */
fun SessionStore.getUsername(): String? = username

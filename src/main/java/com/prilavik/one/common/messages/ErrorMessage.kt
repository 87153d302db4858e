package com.prilavik.one.common.messages

import org.json.JSONObject

/**
 * An error to show the user; [finish] also closes the screen that shows it.
 */
data class ErrorMessage(val message: String, val finish: Boolean = false) {
    /** A server "Error" object: its "Message" text, or the whole object as text. */
    constructor(error: JSONObject) : this(error.optString("Message").takeIf { it.isNotEmpty() } ?: error.toString())
}

/*
 * These org.json readers treat a missing key and a JSON null alike, since isNull is true for both.
 */
package com.prilavik.one.util

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun JSONObject.getRequiredString(name: String): String =
    if (isNull(name))
        throw JSONException("String field $name was null.")
    else
        getString(name)

fun JSONObject.getStringOrNull(name: String): String? =
    if (isNull(name))
        null
    else
        getString(name)

fun JSONObject.getStringOrDefault(name: String, fallback: String): String =
    if (isNull(name))
        fallback
    else
        getString(name)

/**
 * Returns the raw value in its JSON type rather than a string.
 */
fun JSONObject.getOptionalValue(name: String): Any? = if (isNull(name)) null else opt(name)

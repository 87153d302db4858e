package com.prilavik.one.control

import org.json.JSONObject

/**
 * "Formatted" text: a [LabelField] whose text is HTML.
 */
class Label(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    LabelField(json, version, parent) {
    override val isFormatted: Boolean
        get() = true
}

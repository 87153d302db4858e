package com.prilavik.one.control

import org.json.JSONObject

/**
 * "GoToDetail" text of a card summary: shown like a [LabelField]; a touch on the card summary
 * opens the card's detail screen.
 */
class TextControl(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    LabelField(json, version, parent)

/*
 * An Image element parsed from JSON, with no added fields or behaviour.
 */
package com.prilavik.one.control

import org.json.JSONObject

class Placeholder(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    Image(json, version, parent)

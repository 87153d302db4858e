package com.prilavik.one.control

import org.json.JSONObject

/**
 * "List" element: the same data-bound list as [ListControl] under the older type name.
 */
class ListField(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ListControl(json, version, parent)

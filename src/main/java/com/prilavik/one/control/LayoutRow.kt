package com.prilavik.one.control

import org.json.JSONObject

/**
 * One row of a [Footer] layout: its [children] (normally [LayoutCell]s) are laid side by side.
 */
open class LayoutRow(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    LayoutElement(json, version, parent, "LayoutRow") {

    /** A row of a footer. */
    class FooterRowControl(json: JSONObject, version: Int, parent: ViewElement<*>?) :
        LayoutRow(json, version, parent)
}

package com.prilavik.one.control

import org.json.JSONObject

/**
 * One cell of a [LayoutRow]: its [children] are stacked vertically and the cell takes [weight]
 * of the row's width.
 */
open class LayoutCell(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    LayoutElement(json, version, parent, "LayoutCell") {
    val weight: Float = json.optDouble("Weight", 1.0).toFloat()

    override fun equals(other: Any?): Boolean = super.equals(other) && weight == (other as LayoutCell).weight

    override fun hashCode(): Int = 31 * super.hashCode() + weight.hashCode()

    /** A cell of a footer row. */
    class FooterCellControl(json: JSONObject, version: Int, parent: ViewElement<*>?) :
        LayoutCell(json, version, parent)
}

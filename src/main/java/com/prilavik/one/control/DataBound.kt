/*
 * Base class for view elements that read an optional DataSource name from JSON. Subclasses choose
 * the view type T. Equality adds dataSource to the parent's comparison, where a null source
 * matches only null.
 */
package com.prilavik.one.control

import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.views.ElementView
import org.json.JSONObject

abstract class DataBound<T : ElementView<*>>(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<T>(json, version, parent) {
    val dataSource = json.getStringOrNull("DataSource")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as DataBound<*>

        return if (dataSource != null) dataSource == other.dataSource else other.dataSource == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null dataSource adds 0, which fits equals, where two nulls are equal.
        result = 31 * result + (dataSource?.hashCode() ?: 0)
        return result
    }


}

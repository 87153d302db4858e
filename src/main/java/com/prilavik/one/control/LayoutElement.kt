/*
 * Turns an element's "Children" JSON array into child elements when the element is constructed,
 * draws the element with a LayoutView, and compares two elements by the base fields plus their
 * child lists.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.LayoutView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * The layout elements ([Footer], [LayoutRow], [LayoutCell]): their "Children", drawn by one
 * [LayoutView]. [kind] names the element in the parse error.
 */
abstract class LayoutElement(json: JSONObject, version: Int, parent: ViewElement<*>?, kind: String) :
    ViewElement<LayoutView>(json, version, parent) {

    /**
     * Children are built once, in array order, each with this element as parent; mapNotNull drops
     * entries the factory returns null for.
     */
    val children: List<ViewElement<*>> =
        try {
            val array = json.getJSONArray("Children")
            (0 until array.length()).mapNotNull {
                ElementFactory.createElement<ViewElement<*>>(array.getJSONObject(it), version, this)
            }
        } catch (e: JSONException) {
            Logger.error("There was an error parsing $kind data. JSON: $json", e)
            emptyList()
        }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): LayoutView {
        return LayoutView(context, cloudApplication, this, viewModel, container, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LayoutElement

        return children == other.children
    }

    override fun hashCode(): Int = 31 * super.hashCode() + children.hashCode()
}

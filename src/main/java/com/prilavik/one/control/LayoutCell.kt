package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.LayoutView
import com.prilavik.one.views.ViewContainer2
import org.json.JSONException
import org.json.JSONObject

/**
 * One cell of a [LayoutRow]: its [children] are stacked vertically and the cell takes [weight]
 * of the row's width.
 */
open class LayoutCell(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<LayoutView>(json, version, parent) {
    val weight: Float = json.optDouble("Weight", 1.0).toFloat()

    val children: List<ViewElement<*>> =
        try {
            val array = json.getJSONArray("Children")
            (0 until array.length()).mapNotNull {
                ElementFactory.createElement<ViewElement<*>>(array.getJSONObject(it), version, this)
            }
        } catch (e: JSONException) {
            Logger.error("There was an error parsing LayoutCell data. JSON: $json", e)
            emptyList()
        }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: ViewContainer2,
        actionsContext: ActionExecutor
    ): LayoutView {
        return LayoutView(context, cloudApplication, this, viewModel, container, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LayoutCell

        if (weight != other.weight) return false
        return children == other.children
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + weight.hashCode()
        result = 31 * result + children.hashCode()
        return result
    }

    /** A cell of a footer row. */
    class FooterCellControl(json: JSONObject, version: Int, parent: ViewElement<*>?) :
        LayoutCell(json, version, parent)
}

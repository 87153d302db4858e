/*
 * Builds a list control from JSON. The item template is parsed once at construction into view
 * elements, each with this control as parent, and createView hands the control to a ListView.
 * equals and hashCode cover the two text fields and the template on top of the parent's fields.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ListView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * The List page control element.
 *
 * @property emptyText Text if the list has no items.
 * @property selectedItem Action to perform when a item is selected.
 * @property template Template to use for the members in the list.
 */
open class ListControl(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    DataBound<ListView>(json, appDesignVersion, parent) {

    val emptyText: String? = json.getStringOrNull("EmptyText")
    val selectedItem: String? = json.getStringOrNull("SelectedItem")
    val template: List<ViewElement<*>>

    init {
        // Designs before version 4 keep the template under "DataTemplate", later ones under
        // "Template". A missing key yields null here and an empty template below.
        val _template = json.optJSONArray(if (appDesignVersion < 4) "DataTemplate" else "Template")
        template =
            if (_template != null) {
                try {
                    (0 until _template.length()).mapNotNull {
                        val templateObj = _template.getJSONObject(it)
                        ElementFactory.createElement<ViewElement<*>>(templateObj, appDesignVersion, this)
                    }.toList()
                } catch (e: JSONException) {
                    Logger.error(
                        "There was an error parsing List data. JSON: %s".format(json.toString()),
                        e
                    )
                    emptyList<ViewElement<*>>()
                }
            } else {
                emptyList()
            }
    }


    /**
     * The ListView gets the control, app definition, container and executor, but not the view
     * model.
     */
    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        modelBox: ViewModel?,
        containerView: AppFieldContainer,
        actionsContext: ActionExecutor
    ) = ListView(context, this, cloudApplication, containerView, actionsContext)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as ListControl

        if (emptyText != other.emptyText) return false
        if (selectedItem != other.selectedItem) return false
        // The template is compared as a list, so element order and each element's own equals both
        // count.
        if (template != other.template) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + template.hashCode()
        result = 31 * result + (emptyText?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        return result
    }
}

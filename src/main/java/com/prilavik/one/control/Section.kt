/*
 * Parses a group element whose "Children" array is turned into view elements at construction, each
 * parented to this section. createView wraps the section in a SectionView together with the view
 * model, container and executor. Subclasses such as SearchSection add fields and reuse this
 * parsing.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.SectionView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * Section element is a group of elements
 */
open class Section(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    ViewElement<SectionView>(json, appDesignVersion, parent) {

    val text: String? = json.getStringOrNull("Text")

    /**
     * Null, not empty, when "Children" is missing or any entry is not an object, since
     * getJSONArray and getJSONObject throw JSONException. The error is logged with the whole JSON.
     */
    val children: List<ViewElement<*>>? =
        try {
            with(json.getJSONArray("Children")) {
                (0 until length()).mapNotNull {
                    val childObj = this@with.getJSONObject(it)
                    // this@Section is needed because inside with the receiver is the array. A null
                    // from the factory drops that child.
                    ElementFactory.createElement<ViewElement<*>>(childObj, appDesignVersion, this@Section)
                }.toList()
            }
        } catch (e: JSONException) {
            Logger.error(
                "There was an error parsing Section data. JSON: %s".format(json.toString()),
                e
            )
            null
        }

    override fun createView(
        ctx: Context,
        cloudApplication: AppDefinition,
        modelBox: ViewModel?,
        containerView: AppFieldContainer,
        actionsContext: ActionExecutor
    ) = SectionView(ctx, cloudApplication, this, modelBox, containerView, actionsContext)

    /**
     * Children are compared as a list, so order and each child's own equals count.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as Section

        if (children != other.children) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (children?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        return result
    }
}

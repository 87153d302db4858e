/*
 * Describes a text element that can carry a nested select action. Label, value and alignment are
 * read once from JSON, and createView hands the element to a LabelView along with the view model
 * and executor. equals and hashCode cover all four fields on top of the parent's.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.LabelView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * The lowest level element of text.
 *
 * @property alignment Console Alignment set for the text.
 * @property label Label text.
 * @property selectAction Action to perform when the item is selected.
 * @property value Item value.
 */
class SelectableLabel(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    ViewElement<LabelView>(json, appDesignVersion, parent) {

    /**
     * optInt yields 0 when "Alignment" is missing or not numeric, so such JSON gets whatever
     * Alignment.fromIndex(0) returns.
     */
    val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment"))
    val label: String? = json.getStringOrNull("Label")
    /**
     * An absent "SelectAction" object means no action. Otherwise the nested action is built with
     * this label as its parent.
     */
    val selectAction: Action<*>? =
        json.optJSONObject("SelectAction")?.let {
            ElementFactory.createElement<Action<*>>(it, appDesignVersion, this)
        }
    val value: String? = json.getStringOrNull("Value")

    /**
     * Unlike ListControl, the view here is given the model but not the container.
     */
    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        modelBox: ViewModel?,
        containerView: AppFieldContainer,
        actionsContext: ActionExecutor
    ) = LabelView(context, cloudApplication, this, modelBox, actionsContext)

    /**
     * Instances of different concrete classes never compare equal, even when every field matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SelectableLabel

        if (alignment != other.alignment) return false
        if (label != other.label) return false
        if (selectAction != other.selectAction) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Null label, action or value each add 0 to the running hash before the next multiply by 31.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }


}

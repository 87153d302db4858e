/*
 * Reads a dropdown element's settings from JSON and builds a DropdownView for it. Older
 * definitions, with minVersion below 4, use older key names for the select action and the selected
 * item. The select action is a nested JSON object that ElementFactory.ImageParser parses into an
 * Action, with this control passed along. Equality and hashing add the parsed fields to the
 * DataBound comparison.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.DropdownView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

class DropdownControl(json: JSONObject, minVersion: Int,
                      parent: ViewElement<*>?)
    : DataBound<DropdownView>(json, minVersion, parent) {
    /**
     * optInt returns 0 when "Alignment" is absent, so a missing key maps to index 0.
     */
    val alignment = Alignment.fromIndex(json.optInt("Alignment"))
    val displayMember = json.getStringOrNull("DisplayMember")
    val label = json.getStringOrNull("Label")
    /**
     * The key depends on the version. For example, minVersion 3 reads "SelectActionField" and
     * minVersion 4 reads "SelectAction". If the object is absent, the let block is skipped and
     * selectAction stays null.
     */
    val selectAction = json.optJSONObject(if (minVersion < 4) {
        "SelectActionField"
    } else {
        "SelectAction"
    })?.let {
        // If the parsed element is not an Action, the cast throws ClassCastException.
        ElementFactory.ImageParser.parse<Action<*>>(it, minVersion, this) as Action<*>
    }
    /**
     * This uses the same version split: "SelectedMember" below 4 and "SelectedItem" from 4 up.
     */
    val selectedItem = json.getStringOrNull(if (minVersion < 4) {
        "SelectedMember"
    } else {
        "SelectedItem"
    })
    val watermarkText = json.getStringOrNull("WatermarkText")

    override fun createView(context: Context, cloudApplication: AppDefinition,
                            viewModel: ViewModel?, container: AppFieldContainer,
                            actionsContext: ActionExecutor): DropdownView {
        return DropdownView(context, this, cloudApplication, viewModel, actionsContext)
    }

    /**
     * The exact runtime class must match, so a subclass instance is never equal to this control.
     * The base fields are checked before the dropdown's own fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as DropdownControl

        if (alignment != other.alignment) return false
        if (displayMember != other.displayMember) return false
        if (label != other.label) return false
        if (selectAction != other.selectAction) return false
        if (selectedItem != other.selectedItem) return false

        return true
    }

    /**
     * Each field is folded in with a multiplier of 31, and a null field adds 0. This must stay in
     * step with the fields compared in equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + (displayMember?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        return result
    }
}

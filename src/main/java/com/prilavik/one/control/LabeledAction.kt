/*
 * Abstract base for actions that carry a label and a nested action, both read from the same JSON.
 * The label is read only for design versions below 4. The nested "V4Action" supplies text, image,
 * preset style and alignment through the overridden getters.
 */
package com.prilavik.one.control

import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.views.ElementView
import org.json.JSONObject

abstract class LabeledAction<T : ElementView<*>>(
    json: JSONObject,
    appDesignVersion: Int,
    parent: ViewElement<*>?
) : Action<T>(json, appDesignVersion, parent) {
    /**
     * Null for design version 4 and up, even if the JSON has a "Label" key.
     */
    val label: String? =
        if (appDesignVersion < 4) {
            json.getStringOrNull("Label")
        } else {
            null
        }
    val v4Action: Action<*>? =
        try {
            ElementFactory.createRootElementOfType<Action<*>>(json, appDesignVersion, "V4Action")
        } catch (e: ClassCastException) {
            Logger.error(javaClass.name + " needs to be compatible to Actions in V4 and up. JSON: " + json.toString(), e)
            null
        }

    /**
     * With no nested action, text is the empty string rather than null, and alignment below
     * becomes Center.
     */
    override val text: String? get() = v4Action?.text ?: ""
    override val image: Image? get() = v4Action?.image
    override val presetStyle: ActionDataType? get() = v4Action?.presetStyle
    override val alignment: Alignment? get() = v4Action?.alignment ?: Alignment.Center

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Instances of different concrete classes never compare equal, even with the same label
        // and nested action.
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LabeledAction<*>

        if (label != other.label) return false
        if (v4Action != other.v4Action) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (v4Action?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        return result
    }


}

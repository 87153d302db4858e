/*
 * Reads a label's caption, text, style and alignment from JSON, and builds a LabelFieldView for it
 * with the view model. Subclasses such as Label change only isFormatted. equals and hashCode cover
 * the four parsed fields on top of ViewElement's.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.LabelFieldView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * A read-only text ("Label"): [text] may hold bindings, [label] is the caption shown above it.
 */
open class LabelField(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<LabelFieldView>(json, version, parent) {
    val label: String? = json.getStringOrNull("Label")
    /**
     * Schema versions below 4 keep the text under "Value" and later ones under "Text". For
     * example, version 3 reads "Value".
     */
    val text: String? = json.getStringOrNull(if (version < 4) "Value" else "Text")
    val style: TextStyle = TextStyle.parse(json.getStringOrNull("Style"))
    /**
     * optInt gives 0 for a missing key, so Alignment.fromIndex(0) is used then.
     */
    val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment"))

    /** Whether the text is HTML-formatted; see [Label]. */
    open val isFormatted: Boolean
        get() = false

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): LabelFieldView {
        return LabelFieldView(context, cloudApplication, this, viewModel)
    }

    /**
     * isFormatted is not compared, and the class check keeps a Label from equalling a LabelField.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as LabelField

        if (label != other.label) return false
        if (text != other.text) return false
        if (style != other.style) return false
        return alignment == other.alignment
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + style.hashCode()
        result = 31 * result + alignment.hashCode()
        return result
    }
}

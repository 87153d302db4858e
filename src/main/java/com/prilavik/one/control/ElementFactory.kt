/*
 * Builds a ViewElement subclass from a JSON definition by matching a type string. Every public
 * entry point forwards to createFromType, differing only in whether a parent is attached and
 * whether a forced type replaces the one in the JSON. The type key depends on the format version:
 * "TypeInfo" below version 4, "Type" from version 4 on. Most classes accept both a short name and
 * an older long name, for example "Invoke" and "InvokeAction" both build ActionItem. A missing or
 * unknown type is logged and gives null, so every caller must handle a null result.
 */
package com.prilavik.one.control

import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject

object ElementFactory {

    /**
     * Builds a root element with no parent, whose type comes from the JSON itself.
     */
    fun create(json: JSONObject, version: Int): ViewElement<*>? {
        return createFromType(json, version, null, null)
    }

    /**
     * The forced type wins over any type in the JSON, so forceType "Section" builds a Section even
     * when the JSON says "Label"; the JSON still supplies every other field.
     */
    fun createWithType(json: JSONObject, version: Int, forceType: String): ViewElement<*>? {
        return createFromType(json, version, null, forceType)
    }

    /**
     * The parent is handed to the new element's constructor, which is how children link to their
     * container.
     */
    fun createWithParent(json: JSONObject, version: Int, parent: ViewElement<*>): ViewElement<*>? {
        return createFromType(json, version, parent, null)
    }

    /**
     * The forms callers use; each hands on to [createFromType] and casts the result to the type
     * the caller expects.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> createElement(json: JSONObject, version: Int, parent: ViewElement<*>?): T? =
        createFromType(json, version, parent, null) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> createElementOfType(json: JSONObject, version: Int, parent: ViewElement<*>?, type: String): T? =
        createFromType(json, version, parent, type) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> createRootElementOfType(json: JSONObject, version: Int, type: String): T? =
        createFromType(json, version, null, type) as T?

    fun <T> parse(json: JSONObject, version: Int, parent: ViewElement<*>?): T? =
        createElement(json, version, parent)

    /** The same parser under the name the select-action readers use. */
    object ImageParser {
        // The cast to T is unchecked, so a wrong T is not caught here but only where the caller
        // uses the result.
        fun <T> parse(json: JSONObject, version: Int, parent: ViewElement<*>?): T? =
            ElementFactory.createElement(json, version, parent)
    }

    /**
     * This is the only entry point that accepts a null JSON, and it answers null without logging.
     */
    fun createFromType(json: JSONObject?, version: Int, parent: ViewElement<*>?, forceType: String?): ViewElement<*>? {
        if (json == null) {
            return null
        }
        // With version 3 only "TypeInfo" is looked up, so a JSON that has just "Type" finds no
        // type. A forceType skips the lookup entirely.
        val viewType = forceType ?: json.getStringOrNull(if (version < 4) "TypeInfo" else "Type")
        if (viewType == null) {
            Logger.warn("Could not find type info in provided JSON: $json")
            return null
        }
        // Names are compared exactly and are case-sensitive. Each branch passes the same json,
        // version and parent to the chosen constructor, and some of them build nested classes such
        // as Footer.FooterControl.
        return when (viewType) {
            "Invoke", "InvokeAction" -> ActionItem(json, version, parent)
            "Navigate", "NavigateAction" -> NavigateAction(json, version, parent)
            "Link", "AppLinkField" -> NavigationAction(json, version, parent)
            "Switch", "AppBoolField" -> SelectableLabel(json, version, parent)
            "Audio" -> AudioElement(json, version, parent)
            "List", "AppListField" -> ListField(json, version, parent)
            "Date", "AppDateField" -> DateTimeField(json, version, parent)
            "GoBackAction", "GoBack" -> GoBackAction(json, version, parent)
            "Label", "AppLabelField" -> LabelField(json, version, parent)
            "Picker", "AppPickerField" -> DropdownControl(json, version, parent)
            "Web", "AppWebField" -> WebContent(json, version, parent)
            "Chart" -> Placeholder(json, version, parent)
            "PhotoSelect", "AppSelectPictureField" -> PhotoControl(json, version, parent)
            "Image", "AppImageField" -> Image(json, version, parent)
            "Document" -> DocumentAction(json, version, parent)
            "ConfirmInvoke", "ConfirmInvokeAction" -> ConfirmDialog(json, version, parent)
            "TextBox", "AppTextField" -> TextBox(json, version, parent)
            "Video" -> VideoElement(json, version, parent)
            "AppFormattedField", "Formatted" -> Label(json, version, parent)
            "AppLinkToAppField", "OpenApp" -> OpenAppControl(json, version, parent)
            "CardTitle" -> CardTitle(json, version, parent)
            "Section", "AppSectionField" -> Section(json, version, parent)
            "AppMapField", "Map" -> MapElement(json, version, parent)
            "GoToDetail" -> TextControl(json, version, parent)
            "AppSimpleListField", "SimpleList" -> ListControl(json, version, parent)
            "Alert", "AlertAction" -> MessageBanner(json, version, parent)
            "OpenCard" -> OpenCardControl(json, version, parent)
            "AppPhoneCallField", "Phone" -> PhoneControl(json, version, parent)
            "Share" -> ShareAction(json, version, parent)
            "AppEMailField", "Email" -> Email(json, version, parent)
            "OpenChat" -> ChatControl(json, version, parent)
            "AppMultiActionField", "MultiAction" -> MultiAction(json, version, parent)
            "Search", "AppSearchField" -> SearchControl(json, version, parent)
            "SetViewModelDataAction", "SetData" -> SetDataAction(json, version, parent)
            "LayoutCell" -> LayoutCell(json, version, parent)
            "FooterControl" -> Footer.FooterControl(json, version, parent)
            "LayoutRow" -> LayoutRow(json, version, parent)
            "FooterCellControl" -> LayoutCell.FooterCellControl(json, version, parent)
            "TabSection", "AppTabSectionField" -> SearchSection(json, version, parent)
            "LayoutContainer" -> Footer(json, version, parent)
            "FooterRowControl" -> LayoutRow.FooterRowControl(json, version, parent)
            "V4Action" -> Banner(json, version, parent)
            else -> {
                // An unknown name is only logged, and the caller receives null instead of an
                // exception.
                Logger.warn("Unrecognized control type: $viewType")
                null
            }
        }
    }
}

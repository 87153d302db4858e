package com.prilavik.one.viewmodel

import com.prilavik.one.control.Action
import com.prilavik.one.control.ElementFactory
import com.prilavik.one.control.Footer
import com.prilavik.one.control.SearchSection
import com.prilavik.one.control.ViewElement
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrDefault
import com.prilavik.one.util.getStringOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * One screen of an [AppDefinition]: its title, the view model it is bound to, the actions run when
 * it opens, refreshes or its header button is pressed, and its elements, either as one list or
 * split into tabs.
 *
 * JSON keys: Name (required), ViewModel, Title, Action, AutoRun, RefreshAction, HeaderAction,
 * Header, Elements[], Actions[], Tabs[] (TabSection elements), Footer (FooterControl).
 */
class AppScreen private constructor(json: JSONObject, private val engineVersion: Int) {

    /**
     * The elements of a screen, and the action buttons a card shows beneath them.
     */
    data class Content(val elements: List<ViewElement<*>>, val actions: List<Action<*>>?)

    val name: String = json.getString("Name")

    /**
     * Screens are referenced by name, e.g. as fragment tags.
     */
    val viewRef: String
        get() = name

    val viewModelName: String = json.getStringOrDefault("ViewModel", "")

    val title: String? = json.getStringOrNull("Title")

    /**
     * Run before the screen is shown; a card's detail screen runs it only when [autorun] is set.
     */
    val action: Action<*>? = element(json.optJSONObject("Action"))

    val clickAction: Action<*>?
        get() = action

    val autorun: Boolean = json.optBoolean("AutoRun", false)

    val refreshAction: Action<*>? = element(json.optJSONObject("RefreshAction"))

    val headerAction: Action<*>? = element(json.optJSONObject("HeaderAction"))

    val header: ViewElement<*>? = element(json.optJSONObject("Header"))

    val content = Content(elements(json.optJSONArray("Elements")) ?: emptyList(),
            elements(json.optJSONArray("Actions")))

    val items: List<ViewElement<*>>
        get() = content.elements

    /**
     * Null when the screen has no tabs.
     */
    val tabs: List<SearchSection>? = elements(json.optJSONArray("Tabs"), "TabSection")

    private val footer: Footer.FooterControl? = element(json.optJSONObject("Footer"), "FooterControl")

    fun getFooter(): Footer.FooterControl? = footer

    private fun <T : ViewElement<*>> element(json: JSONObject?, forceType: String? = null): T? {
        json ?: return null
        @Suppress("UNCHECKED_CAST")
        return ElementFactory.createFromType(json, engineVersion, null, forceType) as T?
    }

    /**
     * Entries that are not objects or that the factory does not know are logged and skipped.
     */
    private fun <T : ViewElement<*>> elements(array: JSONArray?, forceType: String? = null): List<T>? {
        array ?: return null
        val list = mutableListOf<T>()
        for (i in 0 until array.length()) {
            val element: T? = element(array.optJSONObject(i), forceType)
            if (element != null) list.add(element) else Logger.warn("Skipped screen element $i of screen $name.")
        }
        return list
    }

    companion object {
        /**
         * Returns null when the screen has no name.
         */
        fun create(json: JSONObject, engineVersion: Int): AppScreen? {
            if (json.getStringOrNull("Name").isNullOrEmpty()) {
                Logger.error("Screen without a name.\nJSON: $json")
                return null
            }
            return AppScreen(json, engineVersion)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AppScreen

        return name == other.name && viewModelName == other.viewModelName && title == other.title &&
                action == other.action && autorun == other.autorun &&
                refreshAction == other.refreshAction && headerAction == other.headerAction &&
                header == other.header && content == other.content && tabs == other.tabs &&
                footer == other.footer
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + viewModelName.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + content.hashCode()
        result = 31 * result + (tabs?.hashCode() ?: 0)
        return result
    }
}

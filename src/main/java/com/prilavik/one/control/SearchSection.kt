/*
 * Extends a section with an optional image, search field and footer. Each is built from its own
 * JSON key with this section as parent. The inherited children and text still come from Section.
 */
package com.prilavik.one.control

import org.json.JSONObject

class SearchSection(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    Section(json, appDesignVersion, parent) {
    /**
     * An absent "Image" object leaves the field null without a factory call, and the same holds
     * for the two fields below.
     */
    val image: Image? =
        json.optJSONObject("Image")?.let {
            // The image and footer go through createElementOfType with an explicit type name,
            // while the search field uses plain createElement.
            ElementFactory.createElementOfType<Image>(it, appDesignVersion, this, "Image")
        }
    val searchField: SearchControl? =
        json.optJSONObject("SearchField")?.let {
            ElementFactory.createElement<SearchControl>(it, appDesignVersion, this)
        }
    val footer: Footer.FooterControl? =
        json.optJSONObject("Footer")?.let {
            ElementFactory.createElementOfType<Footer.FooterControl>(it, appDesignVersion, this, "FooterControl")
        }

    /**
     * The three fields are compared only after Section's own children and text already match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SearchSection

        if (image != other.image) return false
        if (searchField != other.searchField) return false
        if (footer != other.footer) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (searchField?.hashCode() ?: 0)
        result = 31 * result + (footer?.hashCode() ?: 0)
        return result
    }
}

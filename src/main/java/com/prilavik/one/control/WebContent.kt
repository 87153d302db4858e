/*
 * Parses a web-content element from JSON and renders it as a WebViewField, which also gets the
 * field container. HtmlContent and Url are read first, and Height is required. From version 4 on,
 * the full-screen flag, base server, card page index and proxied flag are read too. All of these
 * reads share one try block, so a missing Height or IsFullScreen logs the JSON and leaves every
 * later field at its default. Equality and hashing cover the parsed fields, plus weight and
 * whether HTML content is present.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.WebViewField
import com.prilavik.one.action.ActionExecutor
import org.json.JSONException
import org.json.JSONObject

class WebContent(json: JSONObject, version: Int, parent: ViewElement<*>?) : ViewElement<WebViewField>(json, version, parent) {
    var height: Int = 0
       private set
    val htmlContent: String?
    var fullScreen = false
        private set
    private var baseServer: String? = null
    val url: String?
    private var cardPageIndex = 0
    var isProxied = false
        private set

    private var weight = 0.0

    init {
        // These two are read outside the try, so they are set even when Height is missing.
        htmlContent = json.getStringOrNull("HtmlContent")
        url = json.getStringOrNull("Url")
        try {
            // getInt throws if Height is missing or not numeric, which skips all the version 4
            // reads below.
            height = json.getInt("Height")

            // Older versions keep fullScreen false, baseServer null, cardPageIndex 0 and isProxied
            // false.
            if (version >= 4) {
                // getBoolean throws when IsFullScreen is missing, which stops the lines below.
                // Those lines use opt reads that fall back to defaults instead of throwing.
                fullScreen = json.getBoolean("IsFullScreen")
                baseServer = json.getStringOrNull("BaseServer")
                cardPageIndex = json.optInt("CardPageIndex")
                isProxied = json.optBoolean("IsProxied")
            }
        } catch (e: JSONException) {
            Logger.error(String.format("There was an error parsing Web data. JSON: %s", json.toString()), e)
        }

    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): WebViewField {
        return WebViewField(context, cloudApplication, this, viewModel, container)
    }

    fun hasHtmlContent(): Boolean {
        // True only for HTML that is non-null and non-empty. An empty string counts as no content.
        return !htmlContent.isNullOrEmpty()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as WebContent

        if (cardPageIndex != other.cardPageIndex) return false
        if (height != other.height) return false
        if (fullScreen != other.fullScreen) return false
        if (isProxied != other.isProxied) return false
        if (hasHtmlContent() != other.hasHtmlContent()) return false
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (java.lang.Double.compare(other.weight, weight) != 0) return false
        if (if (baseServer != null) baseServer != other.baseServer else other.baseServer != null)
            return false
        if (if (htmlContent != null) htmlContent != other.htmlContent else other.htmlContent != null)
            return false
        return if (url != null) url == other.url else other.url == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // The !! is needed because baseServer is a mutable var, so Kotlin can't smart-cast it
        // after the null check.
        result = 31 * result + if (baseServer != null) baseServer!!.hashCode() else 0
        result = 31 * result + cardPageIndex
        result = 31 * result + height
        result = 31 * result + if (htmlContent != null) htmlContent.hashCode() else 0
        result = 31 * result + if (fullScreen) 1 else 0
        result = 31 * result + if (isProxied) 1 else 0
        val temp: Long = java.lang.Double.doubleToLongBits(weight)
        // Folds the 64-bit pattern of weight into an Int by xoring its upper and lower halves, the
        // same way Double.hashCode does.
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        result = 31 * result + if (url != null) url.hashCode() else 0
        result = 31 * result + if (hasHtmlContent()) 1 else 0
        return result
    }

}

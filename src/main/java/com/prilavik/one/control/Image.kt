package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ImageElementView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * An image: either a built-in icon ([icon]) or a picture at [url] (which may hold bindings).
 */
open class Image(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<ImageElementView>(json, version, parent) {
    val icon: String? = json.getStringOrNull("Icon")
    val url: String? = json.getStringOrNull("Url")
    val isProxied: Boolean = json.optBoolean("IsProxied")
    val height: Int = json.optInt("Height")

    /** Something to show: an icon or a url. */
    val isValid: Boolean
        get() = hasImage() || !url.isNullOrBlank()

    /** Whether the image is a built-in icon. */
    fun hasImage(): Boolean = !icon.isNullOrEmpty()

    /** The picture's url with its bindings resolved, or null when none resolves. */
    fun resolveUrl(viewModel: ViewModel): String? = ImageUtils.resolveUrl(url, viewModel, isProxied)

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): ImageElementView {
        return ImageElementView(context, cloudApplication, this, viewModel)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as Image

        if (isProxied != other.isProxied) return false
        if (height != other.height) return false
        if (icon != other.icon) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (if (isProxied) 1 else 0)
        result = 31 * result + height
        return result
    }
}

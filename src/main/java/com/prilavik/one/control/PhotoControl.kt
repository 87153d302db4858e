/*
 * Reads a photo element's settings from JSON and renders it as a BannerView, which also receives
 * the field container. Older definitions, with minVersion below 4, use different key names for the
 * picture and the size. Stored integers become enum values through fromIndex and fromOrdinal
 * helpers. ImageSize falls back to Original for an index past its last value. Equality and hashing
 * extend ViewElement's comparison with extension, label, picture, image size and alignment.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.BannerView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

class PhotoControl(json: JSONObject,
                   minVersion: Int,
                   parent: ViewElement<*>?)
    : ViewElement<BannerView>(json, minVersion, parent) {

    val extension: String? = json.getStringOrNull("Extension")
    /**
     * "Label" is preferred. "Text" is read only when "Label" gives null.
     */
    val label: String? = json.getStringOrNull("Label") ?: json.getStringOrNull("Text")
    /**
     * Versions below 4 read "Picture". From 4 up the value comes from "PhotoValue".
     */
    val picture: String? = json.getStringOrNull(if (minVersion < 4) {
        "Picture"
    } else {
        "PhotoValue"
    })
    /**
     * The key is "Size" or "ImageSize" depending on the version. A missing key reads as 0, which
     * fromIndex maps to Small.
     */
    val imageSize: ImageSize = ImageSize.fromIndex(
            json.optInt(if (minVersion < 4) {
                "Size"
            } else {
                "ImageSize"
            })
    )

    /**
     * A missing "PresetStyle" reads as ordinal 0.
     */
    val presetStyle: Action.ActionDataType = Action.ActionDataType
            .fromOrdinal(json.optInt("PresetStyle"))
    /**
     * Here a missing "Alignment" defaults to index 1, whereas DropdownControl falls back to 0.
     */
    val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment",
            1))

    override fun createView(context: Context, cloudApplication: AppDefinition,
                            viewModel: ViewModel?, container: AppFieldContainer,
                            actionsContext: ActionExecutor): BannerView {
        return BannerView(context, cloudApplication, this, viewModel,
                container, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as PhotoControl

        if (imageSize != other.imageSize) return false
        if (extension != other.extension) return false
        if (label != other.label) return false
        if (picture != other.picture) return false
        if (alignment != other.alignment) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (extension?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (picture?.hashCode() ?: 0)
        result = 31 * result + imageSize.hashCode()
        // Alignment adds its ordinal rather than hashCode. Equal enum values share an ordinal, so
        // this still agrees with equals.
        result = 31 * result + alignment.ordinal
        return result
    }

    enum class ImageSize {
        Small,
        Medium,
        Large,
        Original;

        companion object {
            /**
             * For example, 2 gives Large, and 4 is logged and gives Original.
             */
            fun fromIndex(index: Int): ImageSize {
                return if (index < ImageSize.values().size) {
                    ImageSize.values()[index]
                } else {
                    Logger.log("Unrecognized value for PhotoSelect.ImageSize. Needs to be smaller than ${ImageSize.values().size}. Actual value was: $index")
                    Original
                }
            }
        }
    }
}

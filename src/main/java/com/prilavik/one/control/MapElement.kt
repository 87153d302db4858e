/*
 * Holds the parsed settings of a map element. Coordinate and item bindings are read straight from
 * its JSON. Height, full-screen and current-position flags are read in the init block, which logs
 * the error and keeps the defaults if parsing fails. A nested SelectAction object is parsed
 * through ElementFactory with this element as its parent. createView hands the whole declaration
 * to a MapView. equals and hashCode cover every parsed field, plus the id and visibility binding
 * that ViewElement compares.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.MapView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a map view element declaration
 */
class MapElement(json: JSONObject, engineVersion: Int, parent: ViewElement<*>?) :
        ViewElement<MapView>(json, engineVersion, parent) {

    val currentLatitude: String? = json.getStringOrNull("CurrentLatitude")
    val currentLongitude: String? = json.getStringOrNull("CurrentLongitude")
    val displayMember: String? = json.getStringOrNull("DisplayMember")
    /**
     * Stays 0 when Height is missing or is not an int, because only the init block assigns it.
     */
    var height: Int = 0
        private set
    var isShowCurrentPosition: Boolean = false
        private set
    var fullScreen: Boolean = false
        private set
    val items: String? = json.getStringOrNull("Items")
    val latitude: String? = json.getStringOrNull("Latitude")
    val longitude: String? = json.getStringOrNull("Longitude")
    /**
     * optDouble yields NaN when PercentHeight is absent or not numeric, so NaN here means no
     * percentage was given.
     */
    val percentHeight: Double = json.optDouble("PercentHeight")
    val selectAction: Action<*>? =
            json.optJSONObject("SelectAction")?.let { ElementFactory.parse<Action<*>>(it, engineVersion, this) as Action<*> }
    val selectedItem: String? = json.getStringOrNull("SelectedItem")

    init {
        try {
            // Height, IsFullScreen and the position flag share one try block, so a failure on an
            // earlier key skips the later ones. A missing Height leaves all three at 0 or false.
            this.height = json.getInt("Height")
            this.fullScreen = json.getBoolean("IsFullScreen")
            // Engine versions below 4 use the older key. For example, engineVersion 3 reads
            // ShowCurrentPositionOnMap and engineVersion 4 reads ShowCurrentPosition.
            this.isShowCurrentPosition = json.getBoolean(
                    if (engineVersion < 4) "ShowCurrentPositionOnMap" else "ShowCurrentPosition")
        } catch (e: JSONException) {
            Logger.error("There was an error parsing Map data. JSON: ${json.toString()}", e)
        }
    }

    override fun createView(context: Context,
                            cloudApplication: AppDefinition,
                            viewModel: ViewModel?,
                            container: AppFieldContainer,
                            actionsContext: ActionExecutor): MapView {
        return MapView(context, cloudApplication, this, viewModel, container)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass never equals a MapElement.
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as MapElement

        if (height != other.height) return false
        if (fullScreen != other.fullScreen) return false
        if (isShowCurrentPosition != other.isShowCurrentPosition) return false
        // compareTo treats two NaN values as equal
        if (percentHeight.compareTo(other.percentHeight) != 0) return false
        if (currentLatitude != other.currentLatitude) return false
        if (currentLongitude != other.currentLongitude) return false
        if (displayMember != other.displayMember) return false
        if (items != other.items) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        if (selectAction != other.selectAction) return false
        return selectedItem == other.selectedItem
    }

    override fun hashCode(): Int {
        // Mixes in the same fields that equals compares. Double's hashCode gives every NaN the
        // same value, which matches the compareTo check in equals.
        var result = super.hashCode()
        result = 31 * result + (currentLatitude?.hashCode() ?: 0)
        result = 31 * result + (currentLongitude?.hashCode() ?: 0)
        result = 31 * result + (displayMember?.hashCode() ?: 0)
        result = 31 * result + height
        result = 31 * result + (if (fullScreen) 1 else 0)
        result = 31 * result + (items?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + percentHeight.hashCode()
        result = 31 * result + (selectAction?.hashCode() ?: 0)
        result = 31 * result + (selectedItem?.hashCode() ?: 0)
        result = 31 * result + (if (isShowCurrentPosition) 1 else 0)
        return result
    }
}

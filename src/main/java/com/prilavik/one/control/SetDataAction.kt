/*
 * Describes an action that writes a value into a view model field. Field, value, data type and two
 * flags are read from JSON at construction, and execute passes the whole action to the runner's
 * executeSetValue. The DataType enum is picked by the integer stored in the JSON.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONException
import org.json.JSONObject

class SetDataAction(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    Banner(json, appDesignVersion, parent) {
    val field: String? = json.getStringOrNull("Field")
    val value: String? = json.getStringOrNull("Value")
    /**
     * Null when "DataType" is missing or not an integer. That failure is logged but does not stop
     * construction.
     */
    val dataType: DataType? = try {
        DataType.fromInt(json.getInt("DataType"))
    } catch (e: JSONException) {
        Logger.error("There was an error parsing SetDataAction data. JSON: " + json.toString(), e)
        null
    }
    /**
     * Designs before version 4 never read "Validate" and always get false.
     */
    val validate: Boolean = if (appDesignVersion >= 4) json.getBoolean("Validate") else false
    /**
     * optBoolean gives false when "RefreshScreen" is absent.
     */
    val refreshScreen: Boolean = json.optBoolean("RefreshScreen")

    enum class DataType {
        Custom,
        Null,        // Null
        DateTimeNow, // Now
        DateTimeMin, // DateTime.MinValue in .NET
        DateTimeMax, // DateTime.MaxValue in .NET
        IntMax,      // int.MaxValue in .NET
        IntMin,      // int.MinValue in .NET
        IntZero,     // 0
        True,
        False,
        EmptyString,
        EmptyGuid;

        companion object {
            /**
             * Maps by ordinal position: for example, 7 picks IntZero and 0 picks Custom. Any value
             * of 12 or more, the number of entries, logs a warning and falls back to Custom.
             */
            infix fun fromInt(value: Int) =
                if (value < values().size) {
                    values()[value]
                } else {
                    Logger.warn("Unrecognized value for SetData.DataType. Needs to be smaller than ${values().size}. Actual value was: $value")
                    Custom
                }
        }
    }

    /**
     * The returned Boolean is whatever executeSetValue returns for this action.
     */
    override suspend fun execute(
        ctx: Context,
        executor: ActionRunner,
        model: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean = executor.executeSetValue(ctx, this, model, queue)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as SetDataAction

        if (validate != other.validate) return false
        if (refreshScreen != other.refreshScreen) return false
        if (dataType != other.dataType) return false
        if (field != other.field) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (field?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (dataType?.hashCode() ?: 0)
        result = 31 * result + validate.hashCode()
        result = 31 * result + refreshScreen.hashCode()
        return result
    }
}

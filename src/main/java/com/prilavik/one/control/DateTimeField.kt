/*
 * Parses a date/time input element from JSON and renders it with a DateTimeFieldView. The element
 * holds an alignment, a label, a value and a mode that chooses date, date-time or time. If Mode is
 * missing or not a number, the whole JSON is logged and mode stays null. An index past the end of
 * the enum falls back to Date with a warning. Equality adds alignment, mode, label and value to
 * the parent's.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.DateTimeFieldView
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.action.ActionExecutor
import org.json.JSONException
import org.json.JSONObject

class DateTimeField(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<DateTimeFieldView>(json, version, parent)
{
    /**
     * optInt returns 0 for a missing key, so the alignment falls back to Alignment.fromIndex(0).
     */
    val alignment = Alignment.fromIndex(json.optInt("Alignment"))
    val label = json.getStringOrNull("Label")
    val mode: DateMode?
    val value = json.getStringOrNull("Value")

    init
    {
        // A local var collects the result of the try or the catch, so the val mode is assigned
        // exactly once.
        var mode: DateMode?
        try
        {
            // getInt throws JSONException when Mode is missing or can't be read as a number, and
            // the catch below handles that.
            mode = DateMode.fromIndex(json.getInt("Mode"))
        }
        catch (e: JSONException)
        {
            mode = null
            Logger.error(
                "There was an error parsing DateTime data. JSON: " + json.toString(),
                e
            )
        }

        this.mode = mode
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): DateTimeFieldView
    {
        return DateTimeFieldView(context, this, cloudApplication, viewModel)
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true
        if (other == null || javaClass != other.javaClass)
            return false
        if (!super.equals(other))
            return false

        other as DateTimeField

        if (alignment !== other.alignment)
            return false
        // mode is an enum, so !== compares constants. A null mode equals only another null.
        if (mode !== other.mode)
            return false
        return (if (label != null) {
            label == other.label
        } else other.label == null)
            && (if (value != null) value == other.value else other.value == null)

    }

    override fun hashCode(): Int
    {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + if (label != null) label.hashCode() else 0
        result = 31 * result + if (mode != null) mode.hashCode() else 0
        result = 31 * result + if (value != null) value.hashCode() else 0
        return result
    }

    enum class DateMode
    {
        Date,
        DateTime,
        Time;

        companion object DateModeFactory
        {
            fun fromIndex(index: Int): DateMode
            {
                // With three constants, index 2 gives Time, while index 3 logs a warning and
                // returns Date.
                return if (index < values().size)
                {
                    values()[index]
                } else
                {
                    Logger.warn("Unrecognized value for Date.Mode. Needs to be smaller than " + values().size + ". Actual value was: " + index)
                    Date
                }
            }
        }
    }
}

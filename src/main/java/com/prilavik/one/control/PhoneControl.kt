/*
 * Reads a phone action element from JSON on top of LabeledAction. It keeps the phone number and,
 * for minVersion 4 or above, the kind of phone action. Running the element hands it to
 * ActionRunner.executePhone, and its view is an ActionView. PhoneActionType turns a stored integer
 * into an enum value and falls back to Call when the index is too large. Equality and hashing add
 * both fields to the base comparison.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.action.ActionRunner.ActionQueue
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ActionView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

class PhoneControl(json: JSONObject,
                   minVersion: Int,
                   parent: ViewElement<*>?)
    : LabeledAction<ActionView>(json, minVersion, parent) {
    /**
     * Below version 4 the type stays null, so equals compares it as null and hashCode counts it as
     * 0. From version 4 a missing key reads as 0, which maps to Call.
     */
    private val actionType = if (minVersion >= 4) {
        PhoneActionType.fromIndex(json.optInt("ActionType"))
    } else {
        null
    }
    val phoneNumber = json.getStringOrNull("PhoneNumber")

    override suspend fun execute(context: Context, actionExecutor: ActionRunner,
                                 appViewModel: ViewModel,
                                 actionsContext: ActionQueue): Boolean {
        // Runs through executePhone rather than runAction.
        return actionExecutor.executePhone(context, this, appViewModel, actionsContext)
    }

    override fun createView(context: Context, cloudApplication: AppDefinition,
                            viewModel: ViewModel?, container: AppFieldContainer,
                            actionsContext: ActionExecutor): ActionView {
        return ActionView(context, cloudApplication, this, viewModel, actionsContext)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as PhoneControl

        if (actionType != other.actionType) return false
        if (phoneNumber != other.phoneNumber) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (actionType?.hashCode() ?: 0)
        result = 31 * result + (phoneNumber?.hashCode() ?: 0)
        return result
    }

    enum class PhoneActionType {
        Call,
        Message,
        Both;

        companion object {
            /**
             * The index is used as the ordinal. For example, 1 gives Message and 2 gives Both. An
             * index of 3 or more is logged and returns Call.
             */
            fun fromIndex(index: Int): PhoneActionType {
                return if (index < PhoneActionType.values().size) {
                    PhoneActionType.values()[index]
                } else {
                    Logger.log("Unrecognized value for Phone.ActionType. Needs to be smaller than ${PhoneActionType.values().size}. Actual value was: $index")
                    Call
                }
            }
        }
    }
}

/*
 * Describes a navigation step to a target screen, with an option to clear the screen stack first.
 * Running it is handed to the runner's executeNavigate, and equality adds the two parsed fields to
 * the base comparison.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONException
import org.json.JSONObject

class NavigateAction(json: JSONObject, engineVersion: Int, parentControl: ViewElement<*>?) :
        Banner(json, engineVersion, parentControl) {

    /** Clears screen stack */
    val isClearStack: Boolean = try {
        // getBoolean throws when ClearStack is missing or is not a boolean. The error is logged
        // and the value falls back to false, which keeps the stack.
        json.getBoolean("ClearStack")
    } catch (exception: JSONException) {
        Logger.error("There was an error parsing NavigateAction data. JSON: ${json.toString()}", exception)
        false
    }

    val targetScreen: String? = json.getStringOrNull("TargetScreen")

    override suspend fun execute(context: Context, executor: ActionRunner, viewModel: ViewModel, params: ActionRunner.ActionQueue): Boolean {
        return executor.executeNavigate(context, this, viewModel, params)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as NavigateAction

        if (isClearStack != other.isClearStack) return false
        return targetScreen == other.targetScreen
    }

    override fun hashCode(): Int {
        // Combines the base hash with the same two fields that equals compares, so equal actions
        // get equal hashes.
        var result = super.hashCode()
        result = 31 * result + (if (isClearStack) 1 else 0)
        result = 31 * result + (targetScreen?.hashCode() ?: 0)
        return result
    }
}

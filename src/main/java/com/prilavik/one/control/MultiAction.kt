/*
 * Groups a list of child actions parsed from the Actions JSON array, each one created through
 * ElementFactory with this object as its parent. Enabling or disabling the group passes the same
 * value to every child. Running it is handed to the runner's executeMulti, and equality adds an
 * ordered comparison of the child list to the base check.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONException
import org.json.JSONObject

class MultiAction(json: JSONObject,
                  engineVersion: Int,
                  parentControl: ViewElement<*>?) : Banner(
        json,
        engineVersion,
        parentControl) {
    private var enabled: Boolean = false

    /**
     * Any JSONException drops the whole list, whether the Actions key is missing or one entry is
     * not an object. For example, an array of three with a bad second entry gives an empty list.
     */
    val actions: List<Action<*>> = try {
        val jsonActions = json.getJSONArray("Actions")
        (0 until jsonActions.length()).map { index ->
            ElementFactory.parse<Action<*>>(jsonActions.getJSONObject(index), engineVersion, this) as Action<*>
        }.toList()
    } catch (exception: JSONException) {
        Logger.error("There was an error parsing MultiAction data. JSON: ${json.toString()}", exception)
        emptyList<Action<*>>()
    }

    val isEmpty: Boolean
        get() = actions.isEmpty()

    val actionCount: Int
        get() = actions.size

    override fun isEnabled() = enabled

    /**
     * The value is also stored locally because the isEnabled override reads this field.
     */
    override fun setEnabled(value: Boolean) {
        super.setEnabled(value)
        enabled = value
        actions.forEach { it.setEnabled(value) }
    }

    override suspend fun execute(context: Context, executor: ActionRunner, viewModel: ViewModel, params: ActionRunner.ActionQueue): Boolean {
        return executor.executeMulti(context, this, viewModel, params)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as MultiAction

        return actions == other.actions
    }

    override fun hashCode(): Int {
        return 31 * super.hashCode() + actions.hashCode()
    }
}

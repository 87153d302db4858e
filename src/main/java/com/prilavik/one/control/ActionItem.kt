/*
 * Holds an Invoke action's texts and server action name, read from JSON, and runs the action by
 * handing itself to ActionRunner.runAction. The protected constructor leaves all three texts null
 * for subclasses built without JSON. The JSON constructor reads SubTitle, Message, ActionName and
 * IsConfirmRequired, and passes version only to Banner.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

/**
 * "Invoke" action: calls the view model action [actionName] on the server through the executor.
 * The members are open so that a wrapper can hand them on to another action.
 */
open class ActionItem : Banner {
    open val subtitle: String?
    open val message: String?
    open val actionName: String?
    open var isConfirmRequired: Boolean = false
    /**
     * No JSON key sets this; it starts false.
     */
    open var isCancelled: Boolean = false

    protected constructor(parent: ViewElement<*>?) : super(parent) {
        subtitle = null
        message = null
        actionName = null
    }

    constructor(json: JSONObject, version: Int, parent: ViewElement<*>?) : super(json, version, parent) {
        subtitle = json.getStringOrNull("SubTitle")
        message = json.getStringOrNull("Message")
        actionName = json.getStringOrNull("ActionName")
        // A missing key gives false.
        isConfirmRequired = json.optBoolean("IsConfirmRequired")
    }

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        return executor.runAction(context, this, viewModel, queue)
    }

    /**
     * Equality adds subtitle, message and actionName to Banner's equality. isConfirmRequired and
     * isCancelled are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because of the class check, a subclass instance never equals a plain ActionItem, even
        // with the same fields.
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as ActionItem

        if (subtitle != other.subtitle) return false
        if (message != other.message) return false
        return actionName == other.actionName
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (actionName?.hashCode() ?: 0)
        return result
    }
}

package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * Every kind of action component or definition is supposed to extend this class
 */
abstract class Action<T : ElementView<*>> : ViewElement<T> {

    /**
     * Text of the action
     */
    abstract val text: String?

    abstract val image: Image?

    var hidden: Boolean = false

    /**
     * style and sizing are not part of equals or hashCode.
     */
    abstract val presetStyle: ActionDataType?

    abstract val alignment: ViewElement.Alignment?

    private var enabled = true

    @Suppress("LeakingThis")
    var required = false

    /**
     * Instantiate with a parent only
     */
    protected constructor(parent: ViewElement<*>?) : super(parent)

    /**
     * Instantiate from json
     */
    constructor(json: JSONObject, version: Int, parent: ViewElement<*>?) : super(json, version, parent)


    /**
     * Equality requires the exact same runtime class, so a subclass never equals its parent type.
     * It compares super's fields plus hidden, name and app.
     */
    override fun equals(other: Any?): Boolean = this === other || other != null && this::class.java == other::class.java && super.equals(other) && with(other as Action<*>) {
        this@Action.hidden == hidden && this@Action.text == text && this@Action.image == image
    }

    /**
     * This combines the same fields as equals and must change together with it.
     */
    override fun hashCode(): Int = ((super.hashCode() * 31 + (if (text != null) text!!.hashCode() else 0)) * 31 + (if (image != null) image!!.hashCode() else 0)) * 31 + (if (hidden) 1 else 0)


    enum class ActionDataType {
        Default,
        Transparent;

        companion object {
            /**
             * An ordinal at or above the enum size logs a warning and falls back to Default. For
             * example, 2 gives Default.
             */
            fun fromOrdinal(value: Int): ActionDataType = when {
                value < values().size -> values()[value]
                else -> {
                    Logger.warn("Unrecognized value for PresetStyle. Needs to be smaller than " + values().size + ". Actual value was: " + value)
                    Default
                }
            }
        }
    }

    /**
     * Executes the action. Called when a user triggers an [ElementView] that owns this [Action]
     * @param context the context that will be used for navigation
     * @param delegate the executor that runs the action
     * @param viewModel the decorated item to be used as data for the action
     * @param queue the queue of actions being executed
     */
    open fun isEnabled() = enabled

    open fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * Builds the view of this action as a plain [View].
     */
    open fun toView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel, container: AppFieldContainer, actionsContext: ActionExecutor): View =
        createView(context, cloudApplication, viewModel, container, actionsContext)

    abstract suspend fun execute(context: Context, delegate: ActionRunner, viewModel: ViewModel, queue: ActionRunner.ActionQueue): Boolean

    /**
     * Returns true when the parent is a MultiAction whose isRequiredInherited() is true, otherwise
     * this action's own required flag.
     */
    fun isRequiredInherited() : Boolean {
        if (parent is MultiAction && parent.isRequiredInherited()) {
            return true
        }

        return required
    }
}

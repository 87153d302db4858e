package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ActionView
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * Share action is a data bound action that shares the item or property value.
 */
class ShareAction(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    Banner(json, appDesignVersion, parent) {
    /**
     * The view model field whose value is shared.
     */
    val field: String? = json.getStringOrNull("Field")

    /**
     * ActionView receives neither containerView nor the AppFieldContainer argument. It gets the model
     * and the ActionExecutor.
     */
    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        modelBox: ViewModel?,
        containerView: AppFieldContainer,
        actionsContext: ActionExecutor
    ): ElementView<*> = ActionView(context, cloudApplication, this, modelBox, actionsContext)

    /**
     * Sharing is done entirely by the executor, and its result is returned unchanged.
     */
    override suspend fun execute(
        ctx: Context,
        executor: ActionRunner,
        model: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean = executor.executeShare(ctx, this, model, queue)
}

package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.action.ActionRunner.ActionQueue
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ActionView
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * Chat element read from JSON on top of Banner. It runs through executeChat and renders as an
 * ActionView.
 */
class ChatControl(json: JSONObject,
                  minVersion: Int,
                  parent: ViewElement<*>?) : Banner(json, minVersion, parent) {
    /**
     * Null when the JSON has no "ChatId".
     */
    val chatId = json.getStringOrNull("ChatId")

    override suspend fun execute(context: Context, actionExecutor: ActionRunner,
                                 appViewModel: ViewModel,
                                 actionsContext: ActionQueue): Boolean {
        // The result of executeChat is returned unchanged as the outcome of this control.
        return actionExecutor.executeChat(context, this, appViewModel, actionsContext)
    }

    override fun createView(context: Context, cloudApplication: AppDefinition,
                            viewModel: ViewModel?, container: AppFieldContainer,
                            actionsContext: ActionExecutor): ElementView<*> {
        return ActionView(context, cloudApplication, this, viewModel, actionsContext = actionsContext)
    }
}

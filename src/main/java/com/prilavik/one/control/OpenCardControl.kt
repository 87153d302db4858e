/*
 * An action, configured from JSON, that targets a card. It reads a card id and a target screen
 * when it is built. It overrides both view methods so that the plain view and the element view are
 * built the same way.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.View
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.ActionView
import org.json.JSONObject

/**
 * A Banner that opens a card. It runs through executeOpenCard and renders as an ActionView.
 */
class OpenCardControl(json: JSONObject, version: Int, parent: ViewElement<*>?) : Banner(json, version, parent) {


    override suspend fun execute(context: Context, delegate: ActionRunner, viewModel: ViewModel, queue: ActionRunner.ActionQueue): Boolean {
        return delegate.executeOpenCard(context, this, viewModel, queue)
    }

    /**
     * It calls createView directly, so the View returned here is the same ActionView that
     * createView makes.
     */
    override fun toView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel, container: AppFieldContainer, actionsContext: ActionExecutor): View =
        createView(context, cloudApplication, viewModel, container, actionsContext)

    /**
     * The view model may be null here and is passed to ActionView as it is.
     */
    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: AppFieldContainer, actionsContext: ActionExecutor): ElementView<*> =
        ActionView(context, cloudApplication, this, viewModel, actionsContext = actionsContext)

    /**
     * Read once from "CardId" while the object is built, and not changed afterwards.
     */
    val cardId: String? = json.getStringOrNull("CardId")

    val targetScreen: String? = json.getStringOrNull("TargetScreen")


}

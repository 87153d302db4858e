/*
 * Has no fields of its own; everything it holds comes from Banner. Running it hands the context,
 * view model and queue to ActionRunner.executeClose and returns that call's Boolean.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

/**
 * "GoBack" action: takes the host one screen back.
 */
class GoBackAction(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    Banner(json, version, parent) {

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        return executor.executeClose(context, this, viewModel, queue)
    }
}

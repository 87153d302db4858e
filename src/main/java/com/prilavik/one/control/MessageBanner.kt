/*
 * A banner that carries an optional Message text and, unlike the base Banner, can be run. Running
 * it passes the banner, the view model and the queue to ActionRunner.executeNotify and returns
 * that call's result. Equality adds the message to Banner's.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

class MessageBanner(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    Banner(json, version, parent) {
    val message: String?

    init {
        // Runs after Banner's constructor has parsed the text, image, style and alignment.
        message = json.getStringOrNull("Message")
    }

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        return executor.executeNotify(context, this, viewModel, queue)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as MessageBanner

        return if (message != null) message == other.message else other.message == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }
}

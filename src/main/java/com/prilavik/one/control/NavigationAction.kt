/*
 * Reads a link target and a proxy flag from the element JSON, hands the actual opening to the
 * runner's executeLink, and extends Banner's equality and hash with both fields.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

/**
 * "Link" action: opens [url] (optionally through the web proxy).
 */
open class NavigationAction(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    Banner(json, version, parent) {
    val url: String? = json.getStringOrNull("Url")
    /**
     * optBoolean yields false when "IsProxied" is absent or not readable as a boolean, so links go
     * unproxied by default.
     */
    val isProxied: Boolean = json.optBoolean("IsProxied")

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        // The runner decides success; its result is returned unchanged and the queue is not passed
        // on.
        return executor.executeLink(context, this, viewModel)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as NavigationAction

        if (isProxied != other.isProxied) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (if (isProxied) 1 else 0)
        return result
    }
}

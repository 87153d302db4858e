/*
 * An action, configured from JSON, that opens an app. Running it hands itself to the runner's
 * executeOpenApp. Its four string fields are read once when it is built and take part in equality.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

class OpenAppControl(json: JSONObject, version: Int, parent: ViewElement<*>?) : Banner(json, version, parent) {

    /**
     * The result is whatever executeOpenApp returns, passed on unchanged.
     */
    override suspend fun execute(context: Context, delegate: ActionRunner, viewModel: ViewModel, queue: ActionRunner.ActionQueue): Boolean {
        return delegate.executeOpenApp(context, this, viewModel, queue)
    }

    val appId: String? = json.getStringOrNull("AppId")

    val appVersion: String? = json.getStringOrNull("AppVersion")

    val categoryAppId: String? = json.getStringOrNull("CategoryAppId")

    private val targetScreen: String? = json.getStringOrNull("TargetScreen")

    /**
     * The classes must match exactly, so an instance of a subclass is never equal to this one,
     * even when all four fields match.
     */
    override fun equals(other: Any?): Boolean = this === other || other != null && this::class.java == other::class.java && super.equals(other) && (other as OpenAppControl).run {
        this@OpenAppControl.appId == appId && this@OpenAppControl.appVersion == appVersion && this@OpenAppControl.categoryAppId == categoryAppId && this@OpenAppControl.targetScreen == targetScreen
    }

    /**
     * The hash combines the same four fields as equals with the parent's hash, so equal objects
     * always get equal hashes.
     */
    override fun hashCode(): Int = (((super.hashCode() * 31 + (appId?.hashCode() ?: 0)) * 31 + (appVersion?.hashCode() ?: 0)) * 31 + (categoryAppId?.hashCode() ?: 0)) * 31 + (targetScreen?.hashCode() ?: 0)

}

package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.LayoutView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * "LayoutContainer": rows ([LayoutRow]) stacked vertically. As [FooterControl] it is the sticky
 * footer of a screen or tab.
 */
open class Footer(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    LayoutElement(json, version, parent, "LayoutContainer") {

    /** The sticky footer of a screen or tab. */
    class FooterControl(json: JSONObject, version: Int, parent: ViewElement<*>?) :
        Footer(json, version, parent) {

        fun createFooterView(
            context: Context,
            cloudApplication: AppDefinition,
            viewModel: ViewModel?,
            container: AppFieldContainer,
            actionsContext: ActionExecutor
        ): LayoutView = createView(context, cloudApplication, viewModel, container, actionsContext)
    }
}

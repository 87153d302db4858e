/*
 * Parses an audio element from JSON, with a required Url and an optional AudioId, and builds an
 * AudioView for it when the screen is created.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.audio.ui.view.AudioView
import com.prilavik.one.util.getRequiredString
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.action.ActionExecutor
import org.json.JSONObject

class AudioElement(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<AudioView>(json, version, parent)
{
    val url = json.getRequiredString("Url")
    private val audioId = json.getStringOrNull("AudioId")

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): AudioView
    {
        // The view gets this element and the view model. The container and actionsContext are not
        // passed on.
        return AudioView(context, cloudApplication, this, viewModel)
    }
}

/*
 * Parses a video element from JSON, with an optional thumbnail URL, video URL and video id, and
 * renders it as a VideoField. The field receives this element and the view model.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.VideoField
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.action.ActionExecutor
import org.json.JSONObject

class VideoElement(json: JSONObject, version: Int, parent: ViewElement<*>?) : ViewElement<VideoField>(json, version, parent) {
    val thumbnailUrl = json.getStringOrNull("ThumbnailUrl")
    val url = json.getStringOrNull("Url")
    val videoId = json.getStringOrNull("VideoId")

    override fun createView(context: Context, cloudApplication: AppDefinition, viewModel: ViewModel?, container: AppFieldContainer, actionsContext: ActionExecutor): VideoField {
        // The container and actionsContext are not passed to the field.
        return VideoField(context, this, cloudApplication, viewModel)
    }
}

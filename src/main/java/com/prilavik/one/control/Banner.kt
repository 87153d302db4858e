/*
 * Describes a banner: an action-like element with optional text, image, preset style and
 * alignment, shown through a BannerView. The JSON constructor parses a nested Image through
 * ElementFactory, with this banner as its parent. The protected constructor sets every field to
 * null for subclasses that supply their own values. Running a plain banner throws
 * UnsupportedOperationException, and MessageBanner overrides execute to make it runnable.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.BannerView
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

open class Banner : Action<ElementView<*>> {
    override val text: String?
    override val presetStyle: ActionDataType?
    override val image: Image?
    override val alignment: Alignment?

    protected constructor(parent: ViewElement<*>?) : super(parent) {
        // The properties are vals, so each constructor must assign all four of them.
        text = null
        presetStyle = null
        image = null
        alignment = null
    }

    constructor(json: JSONObject, version: Int, parent: ViewElement<*>?) : super(json, version, parent) {
        val imageJson = json.optJSONObject("Image")
        // optJSONObject returns null when Image is absent or is not an object, so image stays
        // null.
        image = if (imageJson != null) {
            run {
                ElementFactory.createElementOfType<Image>(
                    imageJson,
                    version,
                    this,
                    "Image"
                ) as Image
            }
        } else {
            null
        }
        text = json.getStringOrNull("Text")
        // optInt gives 0 when PresetStyle is missing, so a missing key becomes fromOrdinal(0).
        presetStyle = ActionDataType.fromOrdinal(json.optInt("PresetStyle"))
        // When Alignment is missing or not a number, index 1 is used instead of 0.
        alignment = Alignment.fromIndex(json.optInt("Alignment", 1))
    }

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): ElementView<*> {
        return BannerView(context, cloudApplication, this, viewModel, container, actionsContext)
    }

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        throw UnsupportedOperationException("V4Action classes are not supposed to be executed.")
    }
}

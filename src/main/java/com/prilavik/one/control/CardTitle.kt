/*
 * Defines a card title element whose title is the fixed binding text {$meta.title}, rendered by a
 * CardTitleView. One shared instance is built in the companion object from a small JSON object
 * with a random Id and version 7.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.CardTitleView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject
import java.util.Random

class CardTitle(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    ViewElement<CardTitleView>(json, version, parent) {
    /**
     * The '$' is inserted as a char so the string holds the literal text {$meta.title} and is not
     * read as a Kotlin template.
     */
    val title = "{${'$'}meta.title}"

    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): CardTitleView {
        return CardTitleView(context, cloudApplication, this, viewModel)
    }

    companion object {
        // Shared instance, created once with a random id
        val instance: CardTitle = CardTitle(
            JSONObject(
                mapOf("Type" to "CardTitle", "Visible" to null, "Id" to Random().nextInt().toString())
            ),
            7,
            null
        )
    }
}

package com.prilavik.one.main.cards

import kotlinx.coroutines.experimental.launch
import org.json.JSONObject

class RefreshCardsLambda(private val toDoCardSource: CardManager.ToDoCardSource): (JSONObject) -> Unit {
    override fun invoke(cardData: JSONObject) { rfshCrds(cardData) }

    fun rfshCrds(cardData: JSONObject) {
        // The call returns immediately, and the refresh finishes later in the launched coroutine.
        launch { RefreshCardsCoroutine(toDoCardSource, cardData).invoke() }
    }

}

package com.prilavik.one.main.cards

import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.ApiResponse

class LoadCardsCoroutine(private val source: CardManager.ProfileCardSource, private val response: ApiResponse<*>) {
    suspend operator fun invoke() {
        // Only ApiSuccess may be passed, or the cast throws. A null parse keeps the existing
        // cards.
        val json = (response as ApiSuccess).data
        val cards = CardManager.loadDefinitions(json)
        cards?.let { source.cards.value = it }
        source.state.value = CardManager.LoadState.DONE
    }
}

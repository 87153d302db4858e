package com.prilavik.one.main.cards

import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.ApiResponse

class LoadPageCoroutine(private val source: CardManager.SearchCardSource, private val response: ApiResponse<*>) {
    suspend operator fun invoke() {
        // The cast throws unless the response is ApiSuccess. When parsing yields null, the
        // existing cards stay.
        val json = (response as ApiSuccess).data
        val cards = CardManager.loadDefinitions(json)
        cards?.let { source.cards.value = it }
        source.state.value = CardManager.LoadState.DONE
    }
}

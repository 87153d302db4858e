package com.prilavik.one.main.cards

import com.prilavik.one.viewmodel.Card
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.withContext

class CacheCardsCoroutine(private val source: CardManager.ToDoCardSource, private val cards: List<Card>) {
    suspend operator fun invoke() {
        // Setting value directly must happen on the main thread, hence the switch to Main.
        withContext(Dispatchers.Main) { source.cards.value = cards }
    }
}

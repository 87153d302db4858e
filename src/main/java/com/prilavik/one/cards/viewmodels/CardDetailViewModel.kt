package com.prilavik.one.cards.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.cards.CardManager

/**
 * Holds the id of the card a detail screen shows, and calls [onFinish] once that card is removed
 * from CardManager (a dismissal waiting for undo does not count).
 */
class CardDetailViewModel(val cardId: Int, private val onFinish: () -> Unit) : ViewModel() {

    init {
        CardManager.addRemoveListener(this) { id, count ->
            if (id == cardId && count > 0) {
                onFinish()
            }
        }
    }

    class Factory(private val cardId: Int, private val onFinish: () -> Unit) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CardDetailViewModel(cardId, onFinish) as T
        }
    }
}

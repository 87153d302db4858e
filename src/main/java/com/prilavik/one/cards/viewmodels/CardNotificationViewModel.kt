package com.prilavik.one.cards.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.cards.CardManager

/**
 * Holds the id of the card a push screen shows (-1 until known), and calls [onFinish] once that
 * card is removed from CardManager (a dismissal waiting for undo does not count).
 */
class CardNotificationViewModel(private val onFinish: () -> Unit) : ViewModel() {

    var cardId: Int = -1

    init {
        CardManager.addRemoveListener(this) { id, count ->
            if (id == cardId && count > 0) {
                onFinish()
            }
        }
    }

    class Factory(private val onFinish: () -> Unit) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CardNotificationViewModel(onFinish) as T
        }
    }
}

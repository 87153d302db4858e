package com.prilavik.one.main.cards

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.viewmodel.Card

class CardsObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: CardManager.BaseCardSource): Observer<List<Card>> {
    override fun onChanged(cards: List<Card>?) {
        cardListChanged(cards)
    }

    /**
     * Republishes the new list with the current selection and filters. The other observers handle
     * changes to those.
     */
    fun cardListChanged(cards: List<Card>?) =
        source.publishCards(
            liveData,
            cards,
            CardManager.selected.value?.id,
            CardManager.filters.value
        )
}

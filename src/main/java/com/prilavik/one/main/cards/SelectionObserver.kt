package com.prilavik.one.main.cards

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.viewmodel.Card

class SelectionObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: CardManager.BaseCardSource): Observer<Card> {
    override fun onChanged(card: Card?) {
        observedSelectorChange(card)
    }

    /**
     * Reuses the current list and filters. A null card publishes with no selected id.
     */
    fun observedSelectorChange(card: Card?) =
        source.publishCards(
            liveData,
            source.cards.value,
            card?.id,
            CardManager.filters.value
        )
}

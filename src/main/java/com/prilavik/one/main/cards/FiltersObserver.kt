package com.prilavik.one.main.cards

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.viewmodel.Card

class FiltersObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: CardManager.BaseCardSource): Observer<Map<String, String>?> {
    override fun onChanged(filters: Map<String, String>?) {
        filtersChanged(filters)
    }

    /**
     * Republishes the source's current list and selection when the filters change. Null filters
     * are passed on as null.
     */
    fun filtersChanged(filters: Map<String, String>?) =
        source.publishCards(
            liveData,
            source.cards.value,
            CardManager.selected.value?.id,
            filters
        )
}

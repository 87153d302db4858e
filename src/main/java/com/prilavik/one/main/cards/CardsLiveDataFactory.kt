package com.prilavik.one.main.cards

import androidx.lifecycle.MutableLiveData
import com.prilavik.one.viewmodel.Card

class CardsLiveDataFactory: () -> MutableLiveData<List<Card>> {
    override fun invoke(): MutableLiveData<List<Card>> {
        return createCardsLiveData()
    }

    /**
     * Each call returns a new, unset MutableLiveData, so callers never share one instance.
     */
    fun createCardsLiveData(): MutableLiveData<List<Card>> {
        return MutableLiveData()
    }

    companion object {

        val instance = CardsLiveDataFactory()

    }
}

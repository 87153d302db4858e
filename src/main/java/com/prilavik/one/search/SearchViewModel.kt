/*
 * Combines shared search state read from CardManager with local query text and a channel list for
 * a search screen. Results reach the view through filteredCards, which is rebuilt when either the
 * results or the pending dismissal change. canSearch is likewise rebuilt from the query and the
 * searching flag.
 */
package com.prilavik.one.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.common.model.Status
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.search.repository.ChannelRepository

class SearchViewModel : ViewModel() {

    private val cards = CardManager.searchResults

    val filteredCards: LiveData<List<Card>> = MediatorLiveData<List<Card>>().apply {
        // Each source supplies its own new value and reads the other's current value.
        addSource(cards) { setCardsExcludingDismissed(it, CardManager.pendingDismissal.value) }
        addSource(CardManager.pendingDismissal) { setCardsExcludingDismissed(cards.value, it) }
    }

    // Publishes the search results without the card whose dismissal is pending.
    private fun setCardsExcludingDismissed(cards: List<Card>?, dismissed: Card?) {
        // MediatorLiveData is a MutableLiveData, so this cast lets the helper publish into the
        // read-only property.
        val target = filteredCards as MutableLiveData<List<Card>>
        if (cards == null) {
            // Null is written only when a value is present, so a second null is not emitted.
            if (target.value != null) {
                target.value = null
            }
        } else {
            // The filter compares identity, so results [a, b, c] with b pending become [a, c],
            // while a card merely equal to b stays.
            target.value =
                    if (dismissed != null) cards.filter { it !== dismissed } else cards
        }
    }

    val searchActive = CardManager.searching

    private val searchInactive = Transformations.map(searchActive) { it != true }

    val query = MutableLiveData<String>()

    val canSearch: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(query) { setCanSearch(this, it, searchActive.value) }
        addSource(searchActive) { setCanSearch(this, query.value, it) }
    }

    /**
     * Starts true and becomes false once submitQuery issues a search.
     */
    private val searchActiveMutable = MutableLiveData<Boolean>().apply { value = true }

    val searchActiveState: LiveData<Boolean> = searchActiveMutable

    private val channelRepository = ChannelRepository()
    private val channelData = channelRepository.getChannels()

    val channelItems: LiveData<List<ChannelProfile>> = Transformations.map(channelData) { it.data }
    /**
     * True only for LOADING status.
     */
    val channelLoading: LiveData<Boolean> = Transformations.map(channelData) { it.status == Status.LOADING }

    private fun setCanSearch(target: MutableLiveData<Boolean>, query: String?, searching: Boolean?) {
        // A null searching value counts as not searching; an empty or null query always gives
        // false.
        target.value = query?.isNotEmpty() == true && searching != true
    }

    fun setSearchActive(active: Boolean) {
        searchActiveMutable.value = active
    }

    fun submitQuery() = query.value?.let {
        // A null or whitespace-only query does nothing and leaves searchActiveState unchanged.
        if (!it.isBlank()) {
            CardManager.search(it)
            searchActiveMutable.value = false
        }
    }

    // Called when the ViewModel is dismantled; clears the search results.
    override fun onCleared() {
        super.onCleared()
        CardManager.clearSearchResults()
    }

}

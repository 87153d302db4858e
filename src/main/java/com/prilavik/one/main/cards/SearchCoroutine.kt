package com.prilavik.one.main.cards

import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.viewmodel.Card
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.withContext
import java.net.URLEncoder

class SearchCoroutine(private val query: String) {

    suspend operator fun invoke() {
            // The cast throws if CardManager.loading is not a MutableLiveData. postValue is used
            // because this may run on any thread.
            val loadingState = CardManager.loading as MutableLiveData<Boolean>
            loadingState.postValue(true)
            val apiResult = searchRequest()
            val resultLiveData = CardManager.searchResults as MutableLiveData<List<Card>>
            when (apiResult) {
                is ApiError -> {
                    // On error the previous results stay as they are, and answering yes reruns the
                    // same query.
                    AlertDialogs.show(
                        R.string.error_search_timeout, R.string.error_search_timeout_retry,
                        R.string.yes_text, RetrySearchAction(query),
                        R.string.no_text
                    )
                    loadingState.postValue(false)
                }
                is ApiSuccess -> {
                    val json = apiResult.data
                    val cards = CardManager.parseSearchResults(json)
                    resultLiveData.postValue(cards)
                    loadingState.postValue(false)
                }
                else -> {
                    // Any other response kind clears the results instead of leaving stale ones.
                    resultLiveData.postValue(emptyList())
                    loadingState.postValue(false)
                }
            }

    }

    // The request itself runs off the calling context.
    private suspend fun searchRequest() = withContext(Dispatchers.Default) {
        // The query is URL-encoded so spaces or '&' cannot break the parameters. Only the first 25
        // results are requested.
        HttpHelper.get("/cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0")
    }

    inner class RetrySearchAction(private val query: String): () -> Unit {
        override fun invoke() {
            retrySearch()
        }

        fun retrySearch() {
            CardManager.search(query)
        }
    }
}

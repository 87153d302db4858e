/*
 * Loads a micro-app definition over HTTP and reports progress through one LiveData that pairs a
 * load state with the parsed definition, or null. Each call first publishes LOADING. A background
 * coroutine then posts the request, parses a successful response and switches to the UI context to
 * publish DONE, PARSER_ERROR, TIMEOUT or ERROR.
 */
package com.prilavik.one.microapp.load

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONException

class MicroAppRepository {
    /**
     * Every call reuses this LiveData, so a later load updates the one that earlier callers
     * already observe.
     */
    private val result = MutableLiveData<Pair<LoadState, AppDefinition?>>()

    fun loadDefinition(appId: String, categoryAppId: Int?): LiveData<Pair<LoadState, AppDefinition?>> {
        // This is set directly rather than posted, so the method must be called on the main
        // thread.
        result.value = Pair(LoadState.LOADING, null)
        launch {
            // The path is built from categoryAppId and the locale tag; appId is used only when
            // parsing.
            val response = HttpHelper.post("app/definition/%s/%s/1".format(categoryAppId, UiUtils.getLocaleTag()))
            when (response) {
                is ApiSuccess -> {
                    @Suppress("TooGenericExceptionCaught")
                    val appDefinition = try {
                        AppDefinition.create(response.json, appId)
                    } catch (jsonException: JSONException) {
                        Logger.d("Result could not be parsed to JSON.", jsonException)
                        null
                    }
                    withContext(UI) {
                        result.value = Pair(if (appDefinition == null) LoadState.PARSER_ERROR else LoadState.DONE, appDefinition)
                    }
                }
                is ApiError -> withContext(UI) { result.value = Pair(LoadState.TIMEOUT, null) }
                else -> withContext(UI) { result.value = Pair(LoadState.ERROR, null) }
            }
        }
        return result
    }

    enum class LoadState {
        LOADING, DONE, ERROR, TIMEOUT, PARSER_ERROR
    }
}

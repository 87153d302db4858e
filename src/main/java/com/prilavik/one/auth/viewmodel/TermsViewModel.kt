/*
 * Loads the current terms of use over HTTP into LiveData and sends the user's acceptance back,
 * exposing loading, loadFailed and accepting flags for the UI to observe. Loading starts as soon
 * as the model is built, and acceptTerms only does anything once termsOfUse holds a value. The
 * flags are set directly before each request, while results inside the launched coroutines are
 * delivered with postValue. A successful acceptance records it in Preferences and then runs the
 * finish callback passed in through the factory.
 */
package com.prilavik.one.auth.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.common.models.TermsOfUse
import com.prilavik.one.push.Preferences
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.getRequiredString
import com.prilavik.one.util.logError
import kotlinx.coroutines.experimental.launch

/**
 * ViewModel for the Terms of Use
 */
class TermsViewModel(private val onFinishListener: () -> Unit) : ViewModel() {
    /**
     * Terms of Use
     */
    val termsOfUse: LiveData<TermsOfUse> = MutableLiveData<TermsOfUse>()

    /**
     * True if loading terms of use from server.
     */
    val loading: LiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * True if loading failed, false otherwise
     */
    val loadFailed: LiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * True if accepting the terms
     */
    val accepting: LiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * Live Data for the connection state colour (accent online, grey offline)
     */
    val connectionColor = Preferences.connectionColor()

    /**
     * Runs at construction, so every instance from the factory starts fetching the terms
     * immediately.
     */
    init {
        loadTerms()
    }

    /**
     * Attempts to load the terms of use
     */
    fun loadTerms() {
        (loading as MutableLiveData<Boolean>).value = true
        (loadFailed as MutableLiveData<Boolean>).value = false

        launch {
            val response = HttpHelper.get("terms/current")
            // Three outcomes: success parses Version, Content and Language into termsOfUse;
            // ApiError asks the user whether to retry; any other response type marks the load as
            // failed with no dialog.
            when (response) {
                is ApiSuccess -> {
                    (loading as MutableLiveData<Boolean>).postValue(false)

                    (termsOfUse as MutableLiveData<TermsOfUse>).postValue(TermsOfUse(
                        version = response.json.getInt("Version"),
                        content = response.json.getRequiredString("Content"),
                        language = response.json.getRequiredString("Language")
                    ))
                }
                is ApiError -> {
                    // loading stays true while this dialog is open; "Yes" calls loadTerms again,
                    // which resets both flags, and only "No" marks the load as failed.
                    AlertDialogs.showDialog("Operation timed out", "Loading the Terms of Use timed out. Do you want to retry?", "Yes", onPositiveClick = {
                        loadTerms()
                    }, negativeText = "No", onNegativeClick = {
                        (loadFailed as MutableLiveData<Boolean>).postValue(true)
                        (loading as MutableLiveData<Boolean>).postValue(false)

                        AlertDialogs.show("Terms of Use need to be accepted before proceeding.")
                    })
                }
                else -> {
                    (loadFailed as MutableLiveData<Boolean>).postValue(true)
                    (loading as MutableLiveData<Boolean>).postValue(false)
                }
            }
        }
    }

    /**
     * Accepts the terms and conditions
     */
    fun acceptTerms() {
        // Before a successful load termsOfUse is null, so the call logs an error and returns
        // without ever setting accepting.
        val terms = termsOfUse.value
        if (terms == null) {
            logError("Tried to accept null terms", tag = "TermsViewModel")
            return
        }

        (accepting as MutableLiveData<Boolean>).value = true

        launch {
            // The version and language of the loaded terms form the path and query, e.g. version 3
            // in "en" gives terms/accept/3?language=en.
            val response = HttpHelper.post("terms/accept/${terms.version}?language=${terms.language}")
            // A missing response counts as failure; accepting is cleared in both branches so the
            // UI never stays stuck.
            if (response.response?.isSuccessful == true) {
                (accepting as MutableLiveData<Boolean>).postValue(false)

                // Save
                Preferences.setTermsAccepted()

                // Finish
                finish()
            } else {
                (accepting as MutableLiveData<Boolean>).postValue(false)

                AlertDialogs.show("Unable to process the request. Please try again.")
            }
        }
    }

    fun finish() {
        onFinishListener()
    }

    /**
     * Factory class creating TermsViewModel instances.
     */
    class TermsViewModelFactory(private val onFinishListener: () -> Unit) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and a TermsViewModel is always built, hence the unchecked cast.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return TermsViewModel(onFinishListener) as T
        }
    }
}

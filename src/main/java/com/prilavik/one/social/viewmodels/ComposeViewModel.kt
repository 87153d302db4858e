package com.prilavik.one.social.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

/**
 * Holds the text of the post being written, so it survives configuration changes.
 */
class ComposeViewModel : ViewModel() {

    val message = MutableLiveData<CharSequence>()

    /**
     * True while there is nothing to post: no text, or only whitespace (which submitPost rejects).
     */
    val messageEmpty: LiveData<Boolean> = Transformations.map(message) { it.isNullOrBlank() }
}

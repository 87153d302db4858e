package com.prilavik.one.auth.view.ui

import android.text.TextWatcher

/**
 * TextWatcher for callers that only need afterTextChanged.
 */
interface SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}

package com.prilavik.one.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.prilavik.one.control.SearchControl
import com.prilavik.one.control.TextBox
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.ViewModel

/**
 * Writes what the user types into the view model field the input control is bound to (a text
 * box's value or a search field's search text).
 */
class InputTextWatcher(
    private val editText: EditText,
    private val control: ViewElement<*>,
    private val viewModel: ViewModel
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val binding = when (control) {
            is TextBox -> control.value
            is SearchControl -> control.searchText
            else -> null
        } ?: return
        // Only a plain field binding ("{Field}") can take the typed text.
        if (binding.startsWith("{") && binding.endsWith("}")) {
            viewModel.setValue(binding, editText.text.toString())
        }
    }
}

package com.prilavik.one.login.view.ui

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

/**
 * Posted after the form is built, so the spinner's first selection during layout does not replace
 * the saved URL: from then on, picking a server copies its URL into the URL field.
 */
internal class SpinnerPostRunnable(
    private val serverUrlSpinner: Spinner,
    private val serverUrlBox: EditText
) : Runnable {
    override fun run() {
        val shownPosition = serverUrlSpinner.selectedItemPosition
        serverUrlSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner may still report the position it was laid out with: that is not a pick
            private var first = true

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val initial = first && position == shownPosition
                first = false
                if (!initial) serverUrlBox.setText(parent.getItemAtPosition(position).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>) = Unit
        }
    }
}

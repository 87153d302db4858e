package com.prilavik.one.tabs

import android.view.View
import android.widget.AdapterView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.DropdownControl
import kotlinx.coroutines.experimental.launch

/**
 * Listener of a picker selection change.
 *
 * @param viewModel The view model.
 * @param pickerControl The control object.
 * @param actionsContext The object of action context.
 */
class PickerSelectionListener(private val viewModel: ViewModel,
                              private val pickerControl: DropdownControl,
                              private val actionsContext: ActionExecutor): AdapterView.OnItemSelectedListener {

    /**
     * Launch updating.
     *
     * @return The created job.
     */
    private fun launchSelectionUpdate() = launch {
        // Runs in a coroutine, so onItemSelected returns without waiting for the select action to
        // finish.
        actionsContext.executeAction(pickerControl.selectAction)
    }

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long) {

        // detect change
        val adapter = parent.adapter as SelectionSpinnerAdapter
        // The view model is written before the tag check, so it follows the spinner even when no
        // action is run.
        val updated = updateSelectedValue(adapter,
            position, pickerControl)
        // Null on the first selection, so a first changed value still runs the action.
        val lastSelectedItem = parent.getTag(R.id.selected_item_tag)
        // save the new selection
        parent.setTag(R.id.selected_item_tag, position)

        // launch action if new selection
        if (updated && lastSelectedItem != position) {
            // Runs only when the bound value changed and the position differs from the stored one;
            // reselecting the same item runs nothing.
            launchSelectionUpdate()
        }
    }

    /**
     * Update the view model.
     *
     * @param adapter The object of spinner adapter.
     * @param position The position.
     * @param pickerControl The control object.
     * @return True if the value has been updated, false otherwise.
     */
    private fun updateSelectedValue(adapter: SelectionSpinnerAdapter,
                                    position: Int,
                                    pickerControl: DropdownControl): Boolean {
        // With a null or empty output path nothing is written and false is returned, so no action
        // follows.
        var updated = false

        // update the selected value
        pickerControl.selectedItem?.let { outputPath ->
            if (outputPath.isNotEmpty()) {
                val selectedValue = adapter.getItem(position)

                // An equal value leaves the view model untouched and counts as no change.
                if (viewModel.getValue(outputPath) != selectedValue) {
                    viewModel.setValue(outputPath, selectedValue)
                    updated = true
                }
            }
        }

        return updated
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        // nothing
    }
}

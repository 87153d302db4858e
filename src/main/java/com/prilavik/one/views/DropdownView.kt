/*
 * initViews builds the fixed parts once: a label in SmallPrinted style and a spinner backed by a
 * SelectionSpinnerAdapter made from the control, both aligned by the control's alignment. bindData
 * refreshes the label and the adapter items from the view model. It then selects the item equal to
 * the current selected-item value and only afterwards attaches a PickerSelectionListener.
 */
package com.prilavik.one.views

import android.content.Context
import android.widget.Spinner
import android.widget.TextView
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.DropdownControl
import com.prilavik.one.control.ViewElement
import com.prilavik.one.tabs.PickerSelectionListener
import com.prilavik.one.tabs.SelectionSpinnerAdapter
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * The picker: its label above a spinner of the [DropdownControl.dataSource] items. A new choice is
 * written to the selected-item field and runs the select action ([PickerSelectionListener]).
 */
class DropdownView(
    context: Context,
    control: DropdownControl,
    cloudApplication: AppDefinition,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : ElementView<DropdownControl>(context, cloudApplication, control, viewModel) {

    private lateinit var labelView: TextView
    private lateinit var spinner: Spinner
    private lateinit var adapter: SelectionSpinnerAdapter

    override fun initViews() {
        orientation = VERTICAL
        labelView = TextView(context)
        ViewElement.TextStyle.SmallPrinted.applyStyle(labelView)
        labelView.gravity = oneControl.alignment.getGravity()
        addView(labelView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        spinner = Spinner(context)
        adapter = SelectionSpinnerAdapter(oneControl, context)
        adapter.setGravity(oneControl.alignment.getGravity())
        spinner.adapter = adapter
        addView(spinner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The adapter is refreshed before the search below, so positions match the view model's
     * current items.
     */
    override fun bindData() {
        val label = viewModel.resolveBindings(oneControl.label)
        labelView.text = label
        // An empty resolved label hides the label row entirely.
        labelView.visibility = if (label.isNullOrEmpty()) GONE else VISIBLE
        adapter.refresh(oneControl, viewModel)

        // Shows the current value, then listens for the user's choices.
        val current = oneControl.selectedItem?.let { viewModel.getValue(it) }
        // Compares each adapter item with equals; with no match or no current value, no selection
        // is set here.
        if (current != null) {
            for (position in 0 until adapter.count) {
                if (adapter.getItem(position) == current) {
                    spinner.setSelection(position)
                    break
                }
            }
        }
        // A new listener is created on each bind and replaces the previous one.
        spinner.onItemSelectedListener = PickerSelectionListener(viewModel, oneControl, actionsContext)
    }
}

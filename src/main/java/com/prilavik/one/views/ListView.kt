/*
 * Rebuilds every row on each bind: it reads the list from the dataSource binding, shows the empty
 * text only for an empty list and creates the template's views anew per item. The constructor
 * passes no model, so the list reads the app's view model until setViewModel gives it one.
 */
package com.prilavik.one.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.ListControl
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * A data-bound list: one row per item of the [ListControl.dataSource] list, each row built from
 * the template with the item as its view model. Clicking a row stores the item in the
 * [ListControl.selectedItem] field. An empty list shows the empty text.
 */
class ListView(
    context: Context,
    control: ListControl,
    cloudApplication: AppDefinition,
    private val container: AppFieldContainer,
    private val actionsContext: ActionExecutor
) : ElementView<ListControl>(context, cloudApplication, control, null) {

    private lateinit var emptyView: TextView
    private lateinit var itemsLayout: LinearLayout

    override fun initViews() {
        orientation = VERTICAL
        emptyView = TextView(context)
        ViewElement.TextStyle.Text.applyStyle(emptyView)
        addView(emptyView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        itemsLayout = LinearLayout(context)
        itemsLayout.orientation = VERTICAL
        addView(itemsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        itemsLayout.removeAllViews()
        // A null dataSource, a missing value or a value that is not a List all give an empty list,
        // so only the empty text shows.
        val items = oneControl.dataSource?.let { viewModel.getValue(it) } as? List<*> ?: emptyList<Any?>()

        emptyView.text = viewModel.resolveBindings(oneControl.emptyText)
        emptyView.visibility = if (items.isEmpty()) VISIBLE else GONE

        val spacing = resources.getDimensionPixelSize(R.dimen.control_item_spacing)
        for (item in items) {
            // An item that is not a ViewModel falls back to the list's own model, so its row shows
            // the same values as the list.
            val itemViewModel = item as? ViewModel ?: viewModel
            val row = LinearLayout(context)
            row.orientation = VERTICAL
            row.setBackgroundResource(R.drawable.list_item_background)
            // Spacing goes above and below each row, so neighbouring rows sit two spacings apart.
            row.setPadding(0, spacing, 0, spacing)
            for (element in oneControl.template) {
                val view = element.createView(context, cloudApplication, itemViewModel, container, actionsContext)
                row.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                (view as? ElementView<*>)?.setViewModel(itemViewModel)
            }
            val selectedItem = oneControl.selectedItem
            if (selectedItem != null) {
                // The raw item, not its row model, is written into the selectedItem field of the
                // list's model; without a selectedItem binding, rows get no click listener.
                row.setOnClickListener {
                    viewModel.setValue(selectedItem, item)
                }
            }
            itemsLayout.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}

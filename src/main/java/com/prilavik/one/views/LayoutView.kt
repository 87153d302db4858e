/*
 * Creates a view for each child of the layout element once, in initViews. On every bind it hands
 * the current view model to those children that are element views.
 */
package com.prilavik.one.views

import android.content.Context
import android.graphics.Color
import android.view.View
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.Footer
import com.prilavik.one.control.LayoutCell
import com.prilavik.one.control.LayoutElement
import com.prilavik.one.control.LayoutRow
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * Lays out a [Footer] (rows stacked), a [LayoutRow] (cells side by side, weighted) or a
 * [LayoutCell] (children stacked). The children follow this view's view model.
 */
class LayoutView(
    context: Context,
    cloudApplication: AppDefinition,
    control: ViewElement<*>,
    viewModel: ViewModel?,
    private val container: AppFieldContainer,
    private val actionsContext: ActionExecutor
) : ElementView<ViewElement<*>>(context, cloudApplication, control, viewModel) {

    private val childViews = mutableListOf<View>()
    /**
     * The constructor's model, possibly null; children are created with it, and refresh calls
     * bindData right after initViews, which gives them the model actually in use.
     */
    private val initialViewModel = viewModel

    override fun initViews() {
        val control = oneControl
        // A control that is not a LayoutElement yields no children and stays an empty layout.
        val children = (control as? LayoutElement)?.children ?: emptyList()
        orientation = if (control is LayoutRow) HORIZONTAL else VERTICAL
        if (control is Footer) {
            setBackgroundColor(Color.WHITE)
        }
        for (child in children) {
            val view = child.createView(context, cloudApplication, initialViewModel, container, actionsContext)
            val params = if (control is LayoutRow) {
                // Row cells share the width by weight, so cells weighted 1 and 2 get one third and
                // two thirds; children that are not cells weigh 1.
                LayoutParams(0, LayoutParams.WRAP_CONTENT, (child as? LayoutCell)?.weight ?: 1f)
            } else {
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            }
            addView(view, params)
            childViews.add(view)
        }
    }

    override fun bindData() {
        childViews.forEach { (it as? ElementView<*>)?.setViewModel(viewModel) }
    }
}

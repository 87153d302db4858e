/*
 * Builds a heading and one view per child element once, each child below a spacing margin. On
 * every bind it resolves the heading and passes the section's current model to the children that
 * are element views.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.Section
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * A group of elements under an optional heading; the children follow the section's view model.
 */
class SectionView(
    context: Context,
    cloudApplication: AppDefinition,
    control: Section,
    viewModel: ViewModel?,
    private val container: AppFieldContainer,
    private val actionsContext: ActionExecutor
) : ElementView<Section>(context, cloudApplication, control, viewModel) {

    private lateinit var headerView: TextView
    private val childViews = mutableListOf<View>()
    /**
     * Children are created with the constructor's model, which may be null; the bind that follows
     * initViews in refresh hands them the model in use.
     */
    private val initialViewModel = viewModel

    override fun initViews() {
        orientation = VERTICAL
        headerView = TextView(context)
        ViewElement.TextStyle.SubHeadline.applyStyle(headerView)
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val spacing = resources.getDimensionPixelSize(R.dimen.control_item_spacing)
        // A null children list leaves the section with only its heading.
        oneControl.children?.forEach { child ->
            val view = child.createView(context, cloudApplication, initialViewModel, container, actionsContext)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.topMargin = spacing
            addView(view, params)
            childViews.add(view)
        }
    }

    override fun bindData() {
        val text = viewModel.resolveBindings(oneControl.text)
        headerView.text = text
        // A heading that resolves to null or empty collapses, so the first child's margin starts
        // the section.
        headerView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
        childViews.forEach { (it as? ElementView<*>)?.setViewModel(viewModel) }
    }
}

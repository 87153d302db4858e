package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.prilavik.one.control.ViewElement
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * Base of every view that shows a [ViewElement]. The child views are built once by [initViews], on
 * the first [setViewModel] or when the view is attached, whichever comes first; [bindData] then
 * draws the values of the current view model. Without a view model of its own the view reads the
 * app's view model.
 */
abstract class ElementView<C : ViewElement<*>>(
    context: Context,
    val cloudApplication: AppDefinition,
    val oneControl: C,
    viewModel: ViewModel?
) : LinearLayout(context) {

    private var model: ViewModel? = viewModel

    val viewModel: ViewModel
        get() = model ?: cloudApplication.viewModel

    /** Set by views that span the whole width: their hosts give them no side margins. */
    var fullWidthLayoutFlag = false

    private var built = false

    /** Builds the child views; runs once. */
    protected abstract fun initViews()

    /** Draws the values of [viewModel] into the child views. */
    protected abstract fun bindData()

    /** Binds a (new) view model and redraws; null keeps the current one. */
    open fun setViewModel(viewModel: ViewModel?) {
        if (viewModel != null) {
            model = viewModel
        }
        refresh()
    }

    /** Builds the view if needed, applies the element's visibility condition and redraws. */
    fun refresh() {
        if (!built) {
            built = true
            initViews()
        }
        if (UiUtils.applyVisibility(this, oneControl, cloudApplication, viewModel)) {
            bindData()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!built) {
            refresh()
        }
    }

    open fun isEditable(): Boolean = isEnabled

    fun setTouchListener(listener: View.OnTouchListener?) {
        setOnTouchListener(listener)
    }
}

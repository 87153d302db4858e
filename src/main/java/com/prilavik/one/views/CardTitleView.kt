/*
 * initViews builds one full-width TextView in PrimaryHeadline style, and bindData sets it to the
 * control's title with bindings resolved through the view model.
 */
package com.prilavik.one.views

import android.content.Context
import android.widget.TextView
import com.prilavik.one.control.CardTitle
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * The card's title ({$meta.title}) as a headline.
 */
class CardTitleView(
    context: Context,
    cloudApplication: AppDefinition,
    control: CardTitle,
    viewModel: ViewModel?
) : ElementView<CardTitle>(context, cloudApplication, control, viewModel) {

    /**
     * Created in initViews; bindData writes into it, so that call has to come first.
     */
    private lateinit var titleView: TextView

    override fun initViews() {
        titleView = TextView(context)
        ViewElement.TextStyle.PrimaryHeadline.applyStyle(titleView)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        titleView.text = viewModel.resolveBindings(oneControl.title)
    }
}

/*
 * Builds a caption TextView and a text TextView once, stacked vertically and aligned by the
 * element, then on each bind resolves the label and the text through the view model. The caption
 * collapses when it resolves to nothing.
 */
package com.prilavik.one.views

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.prilavik.one.control.LabelField
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

/**
 * A read-only text: an optional caption above the resolved text, in the element's style and
 * alignment. Formatted labels show their text as HTML.
 */
class LabelFieldView(
    context: Context,
    cloudApplication: AppDefinition,
    control: LabelField,
    viewModel: ViewModel?
) : ElementView<LabelField>(context, cloudApplication, control, viewModel) {

    private lateinit var captionView: TextView
    private lateinit var textView: TextView

    override fun initViews() {
        orientation = VERTICAL
        captionView = TextView(context)
        // The caption always uses the small printed style, whatever style the element sets for its
        // text.
        ViewElement.TextStyle.SmallPrinted.applyStyle(captionView)
        captionView.gravity = oneControl.alignment.getGravity()
        addView(captionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        textView = TextView(context)
        oneControl.style.applyStyle(textView)
        textView.gravity = oneControl.alignment.getGravity()
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Links inside formatted HTML respond to taps only with this movement method; plain labels
        // are left without it.
        if (oneControl.isFormatted) {
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun bindData() {
        val caption = viewModel.resolveBindings(oneControl.label)
        captionView.text = caption
        captionView.visibility = if (caption.isNullOrEmpty()) GONE else VISIBLE
        // An unresolved text becomes an empty string, so neither branch below gets null.
        val text = viewModel.resolveBindings(oneControl.text) ?: ""
        @Suppress("DEPRECATION")
        textView.text = if (oneControl.isFormatted) Html.fromHtml(text) else text
    }
}

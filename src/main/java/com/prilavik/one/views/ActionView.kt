/*
 * initViews creates the icon and text children, picks the style and alignment, and attaches the
 * click handler; bindData then fills the text from displayText and loads the icon, so initViews
 * has to run first. displayText is open, so subclasses can change which text is shown without
 * touching the binding. The click handler hands the action and the view model to the
 * ActionExecutor on the UI coroutine dispatcher.
 */
package com.prilavik.one.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.Action
import com.prilavik.one.control.Banner
import com.prilavik.one.control.LabeledAction
import com.prilavik.one.control.PhotoControl
import com.prilavik.one.control.ViewElement
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Draws an action (or a banner) as its icon and text, in its preset style and alignment; a click
 * runs the action through the executor. A plain [Banner] ("V4Action") is only shown.
 */
open class ActionView(
    context: Context,
    cloudApplication: AppDefinition,
    control: ViewElement<*>,
    viewModel: ViewModel?,
    val actionsContext: ActionExecutor
) : ElementView<ViewElement<*>>(context, cloudApplication, control, viewModel) {

    /**
     * Set in initViews; reading them from bindData or a subclass before that throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var iconView: ImageView
    protected lateinit var textView: TextView

    override fun initViews() {
        orientation = HORIZONTAL
        iconView = ImageView(context)
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        textView = TextView(context)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // Style and alignment come from the Action if it is one, otherwise from a PhotoControl;
        // with neither, the alignment falls back to Center.
        val action = oneControl as? Action<*>
        val presetStyle = action?.presetStyle ?: (oneControl as? PhotoControl)?.presetStyle
        val alignment = action?.alignment ?: (oneControl as? PhotoControl)?.alignment
                ?: ViewElement.Alignment.Center
        // The OR combines the element's horizontal gravity with vertical centring of icon and
        // text.
        gravity = alignment.getGravity() or Gravity.CENTER_VERTICAL

        // Only Transparent keeps the plain actionable-text look; any other or missing preset gets
        // the filled button.
        if (presetStyle == Action.ActionDataType.Transparent) {
            ViewElement.TextStyle.ActionableText.applyStyle(textView)
        } else {
            // Default style: a filled button with light text.
            ViewElement.TextStyle.TextBold.applyStyle(textView)
            textView.setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.action_button_background)
            val padding = resources.getDimensionPixelSize(R.dimen.action_button_padding)
            setPadding(padding, padding, padding, padding)
        }

        // Compares the exact class, so subclasses of Banner still get a click listener.
        if (action != null && action.javaClass != Banner::class.java) {
            setOnClickListener {
                // The action runs in a coroutine on the main-thread dispatcher, not directly
                // inside the click callback.
                launch(UI) {
                    actionsContext.executeAction(action, viewModel)
                }
            }
        }
    }

    /** The text to show: a labeled action's label (design version < 4), else the action's text. */
    protected open fun displayText(): String? {
        // Copied to a local so that the smart casts in the when expression hold.
        val control = oneControl
        return when (control) {
            is LabeledAction<*> -> control.label ?: control.text
            is Action<*> -> control.text
            is PhotoControl -> control.label
            else -> null
        }
    }

    override fun bindData() {
        // Bindings in the text are resolved against the view model on every bind.
        textView.text = viewModel.resolveBindings(displayText())
        // The icon is shown only when loadImageControlInto reports that it displayed an image.
        val shown = ImageUtils.loadImageControlInto((oneControl as? Action<*>)?.image, iconView, viewModel)
        iconView.visibility = if (shown) VISIBLE else GONE
    }
}

/*
 * Lays a label and a switch side by side. bindData draws both from the view model with the
 * listener detached, so only user toggles reach the listener, which writes the bound field and
 * starts the select action.
 */
package com.prilavik.one.views

import android.content.Context
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.SelectableLabel
import com.prilavik.one.control.ViewElement
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * The switch element: its label beside a switch bound to the boolean field [SelectableLabel.value].
 * Toggling writes the field and runs the select action.
 */
class LabelView(
    context: Context,
    cloudApplication: AppDefinition,
    control: SelectableLabel,
    viewModel: ViewModel?,
    private val actionsContext: ActionExecutor
) : ElementView<SelectableLabel>(context, cloudApplication, control, viewModel) {

    private lateinit var labelView: TextView
    private lateinit var switchView: SwitchCompat

    /**
     * Reads the view model through this@LabelView, so it follows any model set later by
     * setViewModel.
     */
    private val toggleListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val binding = oneControl.value
        if (binding != null) {
            this@LabelView.viewModel.setValue(binding, isChecked)
        }
        val action = oneControl.selectAction
        if (action != null) {
            // launch returns at once; the action runs in a coroutine on the UI dispatcher, after
            // the field has already been written.
            launch(UI) {
                actionsContext.executeAction(action, this@LabelView.viewModel)
            }
        }
    }

    override fun initViews() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        labelView = TextView(context)
        ViewElement.TextStyle.Text.applyStyle(labelView)
        labelView.gravity = oneControl.alignment.getGravity()
        // Zero width with weight 1 gives the label all the width the switch leaves, which pushes
        // the switch to the end.
        addView(labelView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        switchView = SwitchCompat(context)
        addView(switchView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    override fun bindData() {
        labelView.text = viewModel.resolveBindings(oneControl.label)
        // The listener is off while the bound value is drawn, so binding runs no action.
        switchView.setOnCheckedChangeListener(null)
        // Only a Boolean true checks the switch: a null binding, a missing value or a string such
        // as "true" all leave it off.
        switchView.isChecked = oneControl.value?.let { viewModel.getValue(it) } == true
        switchView.setOnCheckedChangeListener(toggleListener)
    }
}

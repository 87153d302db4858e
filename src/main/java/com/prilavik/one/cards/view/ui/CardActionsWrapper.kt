/*
 * Renders a card's actions as a bar of up to two buttons, plus a middle button that opens a dialog
 * listing any further actions. The layout is inflated into this view at construction, and the
 * button views are looked up lazily afterwards. Each time the view is attached to a window,
 * `updateButtons` filters the actions by their conditions. It then binds the first two to the left
 * and right buttons and loads the rest into `OverflowActionsAdapter`. Every button, and every
 * dialog choice, runs its action through `actionsContext` inside a UI coroutine.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.Action
import com.prilavik.one.control.ActionItem
import com.prilavik.one.control.ViewElement.Alignment
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.Card
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class CardActionsWrapper(
    context: Context,
    private val card: Card,
    private val actions: List<Action<*>>,
    private val actionsContext: ActionExecutor
) : LinearLayout(context) {

    /**
     * Inflation must happen here so that the lazy `findViewById` lookups below find the button
     * views on first access.
     */
    init {
        LinearLayout.inflate(context, R.layout.action_buttons, this)
    }

    private val leftButton: RelativeLayout by lazy {
        findViewById<RelativeLayout>(R.id.left_action_button)
    }
    private val rightButton: RelativeLayout by lazy {
        findViewById<RelativeLayout>(R.id.right_action_button)
    }
    /**
     * The click listener is attached on first access, which happens in `setButtonVisibility`. It
     * is attached only once, however many times the buttons are refreshed.
     */
    private val middleButton: View by lazy {
        findViewById<View>(R.id.middle_action_button).apply {
            setOnClickListener {
                AlertDialog.Builder(context)
                        .setTitle(R.string.dialog_more_card)
                        .setSingleChoiceItems(dialogAdapter, -1) { dialog, which ->
                            val item = dialogAdapter.getItem(which)
                            launch(UI) {
                                actionsContext.executeAction(item)
                            }
                            dialog.dismiss()
                        }
                        .create()
                        .show()
            }
        }
    }

    /**
     * Conditions are evaluated again on every attach, so a recycled or reattached card reflects
     * the model's current state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateButtons()
    }

    private val dialogAdapter: OverflowActionsAdapter by lazy {
        OverflowActionsAdapter(context, card.model)
    }

    /**
     * For example, with 5 visible actions: the left button gets index 0, the right button gets
     * index 1, and indices 2 to 4 go to the dialog. With 0 visible actions, the whole bar is
     * hidden.
     */
    fun updateButtons() {
        val visibleActions = filterVisibleActions(actions)
        val count = visibleActions.size
        if (count == 0) {
            visibility = View.GONE
            return
        } else {
            visibility = View.VISIBLE
        }
        setButtonVisibility(count)
        bindActionButton(visibleActions[0], leftButton)
        if (visibleActions.size <= 1) {
            return
        }
        bindActionButton(visibleActions[1], rightButton)
        if (visibleActions.size <= 2) {
            return
        }
        val overflowActions = visibleActions.subList(2, visibleActions.size)
        dialogAdapter.setActions(overflowActions)
    }

    /**
     * Hides the middle button unless there are more than two actions, and hides the right button
     * when there is exactly one action.
     */
    private fun setButtonVisibility(count: Int) {
        middleButton.apply {
            if (count <= 2) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
        rightButton.apply {
            if (count == 1) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * An action is kept only when `UiUtils.evaluateCondition` returns true for it against the card
     * model.
     */
    private fun filterVisibleActions(actions: List<Action<*>>) = actions.filter { action ->
        UiUtils.evaluateCondition(action, card.model, null)
    }

    private fun bindActionButton(action: Action<*>, target: RelativeLayout) {
        bindActionIcon(target, action)
        // The label is the action text with bindings resolved. If there is none, it is the
        // `actionName` of an `ActionItem`, and failing that an empty string.
        var text = action.text?.let(card.model.viewModel::resolveBindings)
        if (text == null) {
            text = (action as? ActionItem)?.actionName
        }
        if (text == null) {
            text = ""
        }
        // Relies on the button layout having the icon at child 0 and the label at child 1.
        val label = target.getChildAt(1) as TextView
        label.apply {
            setText(text)
        }
        target.setOnClickListener(ActionClickListener(this, action))
        target.apply {
            // The button is always enabled when either online check passes. When both fail, it is
            // enabled only if the card supports offline mode.
            isEnabled = if (PrilavikOne.isOnline() || Preferences.online.value == true)
                true else
                card.model.isOfflineModeSupported
        }
        // Both the container gravity and the label's text alignment are set, so the icon and text
        // move together.
        when (action.alignment) {
            Alignment.Left -> {
                target.gravity = Gravity.START
                label.textAlignment = TEXT_ALIGNMENT_TEXT_START
            }
            Alignment.Right -> {
                target.gravity = Gravity.END
                label.textAlignment = TEXT_ALIGNMENT_TEXT_END
            }
            Alignment.Center -> {
                target.gravity = Gravity.CENTER
                label.textAlignment = TEXT_ALIGNMENT_CENTER
            }
        }
    }

    private fun bindActionIcon(container: ViewGroup, action: Action<*>) {
        val icon = container.getChildAt(0) as TextView
        val image = action.image
        // A missing or invalid image returns early, leaving the icon's visibility as it already
        // was.
        if (image == null || !image.isValid) {
            return
        }
        icon.visibility = View.VISIBLE
        // A drawable that `ImageUtils` can supply directly takes priority, and no network load is
        // started.
        ImageUtils.getImageControlDrawable(image)?.also { drawable ->
            ImageUtils.setIconDrawable(drawable, icon)
            return
        }
        // If no URL resolves, the icon stays visible but empty.
        val iconUrl = image.resolveUrl(card.model.viewModel) ?: return
        PicassoManager.loadBitmap(
            { bitmap ->
                val drawable = BitmapDrawable(context.resources, bitmap)
                // The bitmap is requested as a square of `defaultActionIconSize` on each side.
                ImageUtils.setIconDrawable(drawable, icon)
            },
            iconUrl, false, ImageUtils.Size(ImageUtils.defaultActionIconSize,
            ImageUtils.defaultActionIconSize)
        )
    }

    /**
     * Resource id 0 is passed because `getView` inflates its own row layout.
     */
    private class OverflowActionsAdapter(
        context: Context,
        cloudApplication: AppDefinition
    ) : ArrayAdapter<Action<*>>(context, 0) {
        fun setActions(actions: List<Action<*>>) {
            clear()
            addAll(actions)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses `convertView` when the list recycles a row, and inflates a new one only
            // otherwise.
            val newView = convertView ?: inflater.inflate(R.layout.action_list_item, parent, false)
            val text = newView.findViewById<TextView>(R.id.action_item)
            val image = newView.findViewById<ImageView>(R.id.action_item_image)
            val action = getItem(position)
            if (action != null) {
                var title = action.text?.let(resolver::resolveBindings)
                if (title == null) {
                    title = (action as? ActionItem)?.actionName
                }
                text.text = title ?: ""
                val loaded = ImageUtils.loadImageControlInto(action.image, image, resolver)
                // The image view is hidden whenever `loadImageControlInto` reports that nothing
                // was loaded.
                image.visibility = if (loaded) View.VISIBLE else View.GONE
            }
            return newView
        }

        private val inflater = LayoutInflater.from(context)
        private val resolver = cloudApplication.viewModel
    }

    /**
     * Holds the wrapper itself so it can reach the wrapper's private `actionsContext` when
     * clicked.
     */
    private class ActionClickListener(
        private val cardActionsWrapper: CardActionsWrapper,
        private val action: Action<*>
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            launch(UI) { cardActionsWrapper.actionsContext.executeAction(action) }
        }

    }
}

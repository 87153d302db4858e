/*
 * Builds the view tree for one screen of a card. `showScreen` looks up the named screen, creates a
 * view for each content element, and adds it to `mainLayout` with margins. It also appends a
 * `CardActionsWrapper` to `actionParent` when the screen defines actions. Every created view is
 * also recorded through `addView` from `ViewContainer`. `containerHost` is `lateinit` and set only
 * by `showScreen`, so reading it before that call throws.
 */
package com.prilavik.one.cards.view.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.control.CardTitle
import com.prilavik.one.control.ViewElement
import com.prilavik.one.control.WebContent
import com.prilavik.one.resources.Dimens
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.AppScreen
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.ViewContainer

class CardContainer(
    private val mainLayout: ViewGroup,
    private val context: Context,
    private val card: Card,
    private val actionParent: ViewGroup,
    private val actionsContext: ActionExecutor,
    private val touchListener: View.OnTouchListener? = null
) : ViewContainer {
    override lateinit var containerHost: AppScreen

    override val views = arrayListOf<View>()
    override val callbacks = mutableListOf<() -> Unit>()

    private val cardModel = card.model

    /**
     * The negative vertical padding offsets the `VERTICAL_MARGIN` that every child gets above and
     * below, so the first and last children sit flush with the layout's edges.
     */
    init {
        mainLayout.setPadding(
            0, -Dimens.VERTICAL_MARGIN, 0,
            -Dimens.VERTICAL_MARGIN
        )
    }

    fun showScreen(screenName: String) {

        Logger.info(
            "Creating card\n" +
                    "Application ID: ${card.appId}\n" +
                    "Card ID: ${card.id}"
        )

        // Fails immediately when the card model has no screen with this name.
        containerHost = cardModel.getScreen(screenName)
            ?: throw IllegalStateException("Card screen not found: $screenName")

        val content = containerHost.content
        // Only the screen named exactly "SummaryScreen" gets the touch listener attached to its
        // elements.
        val isSummary = "SummaryScreen" == screenName
        // When `engineVersion` is below 8, a `CardTitle` element is added ahead of the screen's
        // own elements.
        if (cardModel.engineVersion < 8) {
            addField(CardTitle.instance, isSummary)
        }
        var hasFullScroll = false
        content.elements.forEach {
            addField(it, isSummary)
            if (it is WebContent && it.fullScreen) {
                hasFullScroll = true
            }
        }

        // The attach call is queued as a callback rather than run now, and only when at least one
        // `WebContent` is full-screen and the context is a `CardDetailActivity`.
        if (hasFullScroll && context is CardDetailActivity) {
            addCallback {
                context.attachContainer(mainLayout, mainLayout)
            }
        }

        (content.actions)?.let {
            CardActionsWrapper(context, card, it, actionsContext)
                .also { view ->
                    actionParent.addView(view)
                    notifyViewAdded(view)
                }
        }
    }

    private fun addField(element: ViewElement<*>, isSummary: Boolean) {
        // The context must also implement `AppFieldContainer`, or this cast throws.
        val view = element.createView(
            context, card.model,
            null, context as AppFieldContainer, actionsContext
        )
        if (isSummary && touchListener != null) {
            setViewTouchListener(view, touchListener)
        }
        mainLayout.addView(view, buildLayoutParams(view))
        notifyViewAdded(view)
    }

    private fun buildLayoutParams(view: View): ViewGroup.LayoutParams {
        // Children fill the width and wrap their height.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Side margins differ between the detail activity and other contexts, and are dropped
        // entirely for full-width element views.
        var margin = if (context is CardDetailActivity) Dimens.DETAIL_SIDE_MARGIN else Dimens.SIDE_MARGIN
        // elements carrying flag 1 get no side margin
        if (view is ElementView<*> && view.fullWidthLayoutFlag) {
            margin = 0
        }
        params.setMargins(
            margin, Dimens.VERTICAL_MARGIN,
            margin, Dimens.VERTICAL_MARGIN
        )
        return params
    }

    /**
     * Records the view with the container; the layout insertion is done separately by the caller.
     */
    private fun notifyViewAdded(view: View) {
        addView(view)
    }

    private fun setViewTouchListener(view: View, touchListener: View.OnTouchListener) {
        // Views that are not `ElementView` are silently left without the listener.
        if (view is ElementView<*>) {
            view.setTouchListener(touchListener)
        }
    }
}

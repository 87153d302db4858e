package com.prilavik.one.cards.view.ui

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.control.Action
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.viewmodel.ViewModel
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * One card in a stream: its source header, the card's SummaryScreen and its action buttons. Cards
 * not seen yet carry a marker, important ones a badge.
 */
class CardView(context: Context) : LinearLayout(context), ActionExecutor {

    private var card: Card? = null
    private var executor: ActionRunner? = null
    private var container: CardContainer? = null

    init {
        orientation = VERTICAL
        inflate(context, R.layout.stream_card, this)
    }

    private val header: SlimSourceHeader = findViewById(R.id.card_header)
    private val summary: LinearLayout = findViewById(R.id.card_summary_content)
    private val actionsParent: ViewGroup = findViewById(R.id.card_actions_parent)
    private val badge: View = findViewById(R.id.card_important_badge)
    private val unseenMarker: View = findViewById(R.id.card_unseen_marker)

    fun bind(card: Card) {
        if (this.card === card) {
            notifyActiveChanged()
            return
        }
        this.card = card
        card.addCardView(this)
        executor?.dispose()
        executor = ActionRunner(card.definition, card.appId, card.appVersion, card.categoryApplicationId, card)

        header.bind(card)
        summary.removeAllViews()
        actionsParent.removeAllViews()
        // A card type without a summary shows only its header.
        container = if (card.definition.getScreen("SummaryScreen") == null) null else
            CardContainer(summary, context, card, actionsParent, this).apply {
                showScreen("SummaryScreen")
                bindModel(card.definition)
            }
        badge.visibility = if (card.important) View.VISIBLE else View.GONE
        if (card.important) {
            badge.background = ShapeDrawable(ImportantBadgeShape(context))
        }
        notifyActiveChanged()
    }

    /**
     * Called by the card when its seen state changes.
     */
    fun notifyActiveChanged() {
        // The card calls this after it stores the new value; the view updates on the next
        // frame.
        post {
            unseenMarker.visibility = if (card?.active == true) View.INVISIBLE else View.VISIBLE
        }
    }

    override suspend fun executeAction(action: Action<*>?, viewModel: ViewModel?): Boolean {
        action ?: return true
        val card = card ?: return false
        val executor = executor ?: return false
        val result = executor.runOn(context, action, viewModel)
        if (!result.handled) return false
        for (entry in result) {
            when (entry.first) {
                0 -> launch(UI) { release() }
                // The card was aborted: it leaves the stream at once.
                189 -> CardManager.dismissCard(card, false)
            }
        }
        return result.handled
    }

    override fun release() {
        card?.let { container?.bindModel(it.definition) }
    }
}

package com.prilavik.one.cards.view.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.viewmodel.Card

/**
 * Starts card screens for a card stream. Hosts override whichever of [startDetail],
 * [startForResult] or [onStartActivity] suits them; each hands on to the next by default.
 */
abstract class StartActivityListener {

    /**
     * Looks up the card shown at a stream position; set by the stream adapter.
     */
    var cardAt: ((position: Int) -> Card?)? = null

    open fun onStartActivity(intent: Intent, requestCode: Int) {
    }

    open fun startForResult(intent: Intent, requestCode: Int) {
        onStartActivity(intent, requestCode)
    }

    open fun startDetail(intent: Intent, requestCode: Int) {
        startForResult(intent, requestCode)
    }

    open fun buildDetailIntent(context: Context, requestCode: Int): Intent {
        return Intent(context, CardDetailActivity::class.java)
    }

    /**
     * Opens the detail screen of the card at the given stream position.
     */
    fun onCardClick(activity: Activity, position: Int) {
        val card = cardAt?.invoke(position) ?: return
        openCard(activity, card)
    }

    fun openCard(context: Context, card: Card) {
        val intent = buildDetailIntent(context, REQUEST_CARD_DETAIL)
        intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", card.id)
        startDetail(intent, REQUEST_CARD_DETAIL)
    }

    companion object {
        const val REQUEST_CARD_DETAIL = 5555
    }
}

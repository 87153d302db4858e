/*
 * Keeps a list of cards and lays out up to three kinds of rows: an optional header, one row per
 * card, and a trailing loading row. Every adapter position is shifted by headerCount when it
 * becomes a card index, and the same shift is given to startActivityListener.cardAt so a clicked
 * position maps back to its card. Changes to the list, the enabled flag, the loading flag or the
 * selection all end in a notify call. Swiping removes a card, tells CardManager and fires
 * onFinished once the list is empty.
 */
package com.prilavik.one.main.view.category

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.activities.PrilavikActivity
import com.prilavik.one.cards.view.ui.CardView
import com.prilavik.one.cards.view.ui.navigation.StartActivityListener
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.adapters.StreamAdapter
import com.prilavik.one.social.view.ui.ComposeActivity
import com.prilavik.one.viewmodel.Card

/**
 * Stream of cards. Tapping a card opens its detail screen through [startActivityListener];
 * dismissible cards can be swiped away (CardManager offers undo). With [showHeader], a row above
 * the cards opens the post composer.
 */
class CardDataStreamAdapter(
        private val activity: PrilavikActivity,
        recyclerView: RecyclerView,
        private val startActivityListener: StartActivityListener,
        private val showHeader: Boolean = true,
        private val selectable: Boolean = false
) : StreamAdapter() {

    /**
     * The cards in display order; adapter position p shows cards[p - headerCount].
     */
    private val cards = ArrayList<Card>()
    private var enabled = true
    private var loading = false
    /**
     * Id of the card drawn as selected; it is read only when selectable is true.
     */
    private var selectedId: Int? = null
    private var onFinished: (() -> Unit)? = null

    init {
        // The listener works with raw adapter positions, so the header offset is removed here; a
        // header or loading position yields null.
        startActivityListener.cardAt = { position -> cards.getOrNull(position - headerCount) }
        ItemTouchHelper(SwipeCallback()).attachToRecyclerView(recyclerView)
    }

    /**
     * The header shows only while there is at least one card, so an empty stream has no header row
     * either.
     */
    private val headerCount: Int
        get() = if (showHeader && cards.isNotEmpty()) 1 else 0

    fun setItems(items: List<Card>) = setCards(items)

    fun setCards(items: List<Card>) {
        cards.clear()
        cards.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Appends cards. When the list was empty, the header appears along with them and every
     * position moves, so the whole list is redrawn; otherwise only the new range is inserted.
     * Example: with 5 cards and a header, adding 2 gives start 5, and rows 6 and 7 are inserted.
     */
    fun addCards(items: List<Card>) {
        val hadHeader = headerCount
        val start = cards.size
        cards.addAll(items)
        if (hadHeader != headerCount) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(start + headerCount, items.size)
        }
    }

    /**
     * Called once the last card has left the stream (dismissed).
     */
    fun setOnFinished(callback: () -> Unit) {
        onFinished = callback
    }

    fun setEnabled(enabled: Boolean) {
        if (this.enabled != enabled) {
            this.enabled = enabled
            notifyDataSetChanged()
        }
    }

    fun setLoading(isLoading: Boolean) {
        if (loading != isLoading) {
            loading = isLoading
            notifyDataSetChanged()
        }
    }

    /**
     * Example: header shown, 3 cards and loading on give 3 + 1 + 1 = 5 rows.
     */
    override fun getItemCount(): Int = cards.size + headerCount + if (loading) 1 else 0

    /**
     * The header comes first, then the cards, and any position after them is the loading row.
     */
    override fun getItemViewType(position: Int): Int = when {
        position < headerCount -> TYPE_HEADER
        position - headerCount < cards.size -> TYPE_CARD
        else -> TYPE_LOADING
    }

    /**
     * Card ids serve as item ids; the header and loading rows have none.
     */
    override fun getItemId(position: Int): Long =
            cards.getOrNull(position - headerCount)?.id?.toLong() ?: RecyclerView.NO_ID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderHolder(inflater.inflate(R.layout.stream_header, parent, false))
            TYPE_LOADING -> LoadingHolder(inflater.inflate(R.layout.stream_loading, parent, false))
            else -> CardHolder(CardView(activity).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }
    }

    /**
     * Only card rows carry data; header and loading rows are fully set up when they are created.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CardHolder) {
            val card = cards[position - headerCount]
            holder.cardView.bind(card)
            holder.cardView.isEnabled = enabled
            holder.cardView.isSelected = selectable && card.id == selectedId
        }
    }

    private inner class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                startActivityListener.onStartActivity(Intent(activity, ComposeActivity::class.java), 5)
            }
        }
    }

    private class LoadingHolder(view: View) : RecyclerView.ViewHolder(view)

    private inner class CardHolder(val cardView: CardView) : RecyclerView.ViewHolder(cardView) {
        init {
            cardView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or the layout is
                // pending; such clicks are dropped.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectable) {
                    // The whole list is redrawn so the previously selected row loses its mark too.
                    selectedId = cards.getOrNull(position - headerCount)?.id
                    notifyDataSetChanged()
                }
                // The adapter position, header included, is passed on; cardAt subtracts the header
                // again.
                startActivityListener.onCardClick(activity, position)
            }
        }
    }

    /**
     * No drag directions, and swipes left or right; getSwipeDirs narrows this per row.
     */
    private inner class SwipeCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val card = (viewHolder as? CardHolder)?.let { cards.getOrNull(it.adapterPosition - headerCount) }
            // The header, the loading row and cards that are not dismissible cannot be swiped.
            return if (card != null && card.isDismissible) super.getSwipeDirs(recyclerView, viewHolder) else 0
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val index = viewHolder.adapterPosition - headerCount
            val card = cards.getOrNull(index) ?: return
            // A full redraw is used because removing the last card also removes the header row,
            // which shifts every position.
            cards.removeAt(index)
            notifyDataSetChanged()
            CardManager.dismissCard(card)
            if (cards.isEmpty()) {
                onFinished?.invoke()
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CARD = 1
        private const val TYPE_LOADING = 2
    }
}

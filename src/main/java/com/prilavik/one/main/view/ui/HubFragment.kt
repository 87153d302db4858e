/*
 * Shows the hub's card stream, fed from the shared MainViewModel. Card lists from hubCards go into
 * the adapter, and the adapter observer then calls onDataChanged to switch between the list and an
 * empty-state message. The hubLoading state drives the swipe spinner, and a swipe asks the view
 * model to refresh the hub. On each resume, a toast warns when the activity is offline and offline
 * mode is not on.
 */
package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.showToast

class HubFragment : CardStreamFragment() {

    /**
     * Looked up in the current view on each access, which must happen after the view exists, so a
     * recreated view gets its own text and icon.
     */
    private val noCardsView: TextView get() =
        requireView().findViewById<TextView>(R.id.no_items_view).apply {
            setText(R.string.hub_no_cards)
            setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_cards, 0, 0)
        }

    override val layoutId: Int
        get() = R.layout.fragment_hub

    override val swipeLayoutId: Int
        get() = R.id.HubSwipeLayout

    override val listViewId: Int
        get() = R.id.HubListView

    private var swipeLayoutIdCopy = R.id.HubSwipeLayout

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        setHasOptionsMenu(true)

        // A null value clears the stream instead of being skipped.
        mainViewModel.hubCards.observe(this, Observer { cards ->
            adapter.setItems(cards ?: emptyList())
        })

        // A null loading state counts as not refreshing.
        mainViewModel.hubLoading.observe(this, Observer { setRefreshing(it == true) })
    }

    override fun onResume() {
        super.onResume()

        //Warn about a bad connection when the activity is offline
        (activity as MainActivity).let {
            // The toast appears only when offline and the offline-mode preference is not true. A
            // null preference counts as off.
            if (it.isOnline() || (Preferences.getOfflineMode().value == true)) {
                // Nothing to report
            } else {
                activity?.let { activity ->
                    activity.showToast(R.string.internet_connect_bad)
                }
            }
        }
    }

    override fun onDataChanged() {
        // With 0 items the empty message is shown and the list is hidden. With 1 or more it is the
        // reverse.
        if (adapter.itemCount > 0) {
            noCardsView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            noCardsView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    override fun onRefresh() {
        mainViewModel.startHubRefresh()
    }
}

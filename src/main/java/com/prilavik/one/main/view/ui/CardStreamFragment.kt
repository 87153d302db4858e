package com.prilavik.one.main.view.ui

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.cards.view.ui.navigation.StartActivityListener
import com.prilavik.one.activities.PrilavikActivity
import com.prilavik.one.main.view.category.CardDataStreamAdapter

/**
 * Fragment with a stream displaying Cards
 */
abstract class CardStreamFragment : BaseStreamFragment() {

    private var selectable: Boolean = false

    /**
     * Lazy, so first use must come after recyclerView is set in onCreateView. The host must be a
     * PrilavikActivity or the cast throws.
     */
    protected open val adapter: CardDataStreamAdapter by lazy {
        CardDataStreamAdapter(
            activity = context as PrilavikActivity,
            recyclerView = recyclerView,
            startActivityListener = object : StartActivityListener() {
                override fun onStartActivity(intent: Intent, requestCode: Int) {
                    // Started from the fragment so results return to this fragment.
                    startActivityForResult(intent, requestCode)
                }
            },
            selectable = isSelectable)
    }

    public override fun createAdapter(): RecyclerView.Adapter<*> = adapter

    protected open val isSelectable: Boolean
        get() = selectable

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // Runs after the adapter is attached, so the empty state is right from the start.
        onDataChanged()
    }

    override fun setRefreshEnabled(enabled: Boolean) {
        super.setRefreshEnabled(enabled)
        adapter.setEnabled(enabled)
    }

    override fun onReloadRequested() {
        adapter.reload()
        // Back online: load the stream again (the hub's load also sends the actions stored offline).
        onRefresh()
    }

    override fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }
}

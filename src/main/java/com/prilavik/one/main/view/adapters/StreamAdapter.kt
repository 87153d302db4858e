package com.prilavik.one.main.view.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the adapters shown by MainActivity's stream fragments.
 */
abstract class StreamAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Implemented by the stream fragments; MainActivity calls it when a tab is reselected or the
     * connection returns.
     */
    interface Listener {
        fun onReloadRequested() {}

        fun scrollToTop()
    }

    /**
     * Binds every row again.
     */
    open fun reload() {
        notifyDataSetChanged()
    }
}

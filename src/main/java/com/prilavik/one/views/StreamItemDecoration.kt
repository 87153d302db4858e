package com.prilavik.one.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [spacePx] between the items of a stream, and around its first and last item.
 */
class StreamItemDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.left = spacePx
        outRect.right = spacePx
        outRect.top = if (position == 0) spacePx else 0
        outRect.bottom = spacePx
    }
}

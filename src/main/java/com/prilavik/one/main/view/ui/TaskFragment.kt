package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.prilavik.one.R

class TaskFragment : CardStreamFragment() {

	/**
	 * Looked up in the current view on each access, which must happen after the view exists or the
	 * !! throws, so a recreated view gets its own text and icon.
	 */
	private val noTasksView: TextView get() {
		val view = this.view!!.findViewById<TextView>(R.id.no_items_view)
		view.setText(R.string.tasks_no_cards)
		view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_tasks, 0, 0)
		return view
	}

	override val layoutId: Int = R.layout.fragment_tasks
	override val swipeLayoutId: Int = R.id.tasks_swipe_layout
	override val listViewId: Int = R.id.TaskListView

	override fun onActivityCreated(bundle: Bundle?) {
		super.onActivityCreated(bundle)

		mainViewModel.taskCards.observe(this, Observer {
			// A null task list is shown as empty.
			adapter.setCards(it ?: listOf())
		})
		mainViewModel.taskLoading.observe(this, Observer {
			// A null loading value counts as not loading.
			setRefreshing(it == true)
		})
	}

	override fun onDataChanged() {
		// Exactly one of the list and the empty message is visible.
		if(adapter.itemCount > 0) {
			noTasksView.visibility = View.GONE
			recyclerView.visibility = View.VISIBLE
		} else {
			noTasksView.visibility = View.VISIBLE
			recyclerView.visibility = View.GONE
		}
	}

	override fun onRefresh() {
		mainViewModel.startTaskRefresh()
	}
}

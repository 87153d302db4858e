/*
 * Shows the notifications held by NotificationCenterService in a list and marks those newer than
 * the stored last-read id. onCreate reads that id into the adapter before it starts observing.
 * Each delivery of notifications then replaces the rows, toggles the empty text and calls
 * markAsRead; fetchNotifications starts the load. A tapped row opens PushActivity for its card.
 */
package com.prilavik.one.notificationcenter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.binding.NotificationCenterItemBinding
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.notificationcenter.models.NotificationCenterItem
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.views.ScreenHeader

/**
 * The notification center: the latest notifications, newest first, the unread ones marked.
 * Opening it marks them all read; a notification about a card opens that card.
 */
class NotificationCenterActivity : PrilavikActivity() {

    private val adapter = NotificationsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_center)

        findViewById<ScreenHeader>(R.id.toolbar).apply {
            setHeaderTitle(getString(R.string.notification_center_title))
            setBackButtonVisible(true)
        }
        // Ids above the last one read are new; read before markAsRead moves it.
        adapter.lastReadId = AppPreferences.getLong("NotificationCenterLastId", Long.MAX_VALUE)

        val list = findViewById<RecyclerView>(R.id.notification_center_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val empty = findViewById<TextView>(R.id.notification_center_empty)

        // Each delivery replaces every row. markAsRead runs after the rows are bound against the
        // lastReadId read in onCreate, and this screen never reads the id again, so rows stay
        // marked while the screen is open.
        NotificationCenterService.notifications.observe(this, Observer {
            adapter.items = it?.notifications ?: emptyList()
            empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
            NotificationCenterState.markAsRead()
        })
        NotificationCenterService.fetchNotifications()
    }

    private fun open(item: NotificationCenterItem) {
        // A notification without a card opens nothing.
        val cardId = item.cardId ?: return
        startActivity(Intent(this, PushActivity::class.java).apply {
            putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", item.appId)
            putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)
        })
    }

    private inner class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.Holder>() {
        /**
         * With the default Long.MAX_VALUE no id is larger, so no row is marked new.
         */
        var lastReadId = Long.MAX_VALUE
        var items: List<NotificationCenterItem> = emptyList()
            set(value) {
                field = value
                // A full redraw, since the new list may differ at any position.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(NotificationCenterItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.binding.setItem(item)
            // Example: a lastReadId of 40 marks id 42 as new and id 40 as not new.
            holder.binding.setIsNew(item.id > lastReadId)
            // Applies the binding at once so a recycled row does not briefly show its previous
            // item.
            holder.binding.executePendingBindings()
            // The listener is set on every bind, so it captures the item this row shows now.
            holder.binding.root.setOnClickListener { open(item) }
        }

        inner class Holder(val binding: NotificationCenterItemBinding) : RecyclerView.ViewHolder(binding.root)
    }
}

/*
 * Shows chat channels in a RecyclerView through data binding. updateChannels stores a list sorted
 * by lastActivityDate, newest first, and redraws every row. Each bound row gets its channel and a
 * click handler that passes that channel to the callback.
 */
package com.prilavik.one.chat.view.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.binding.ChatChannelListItemBinding
import com.prilavik.one.chat.conversation.ChatChannel

/**
 * The channel list, most recent activity first; a tap hands the channel to [onChannelClicked].
 */
class ChannelListAdapter(private val onChannelClicked: (ChatChannel) -> Unit) :
    RecyclerView.Adapter<BindingViewHolder<ChatChannelListItemBinding>>() {

    private var channels: List<ChatChannel> = emptyList()

    fun updateChannels(channels: List<ChatChannel>?) {
        // A null list clears the adapter instead of keeping the old rows.
        this.channels = channels?.sortedByDescending { it.lastActivityDate } ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(DataBindingUtil.inflate<ChatChannelListItemBinding>(
            LayoutInflater.from(parent.context), R.layout.chat_channel_list_item, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder<ChatChannelListItemBinding>, position: Int) {
        val channel = channels[position]
        holder.binding.channel = channel
        // The listener is set again on each bind because a recycled row would otherwise report the
        // channel it showed before.
        holder.binding.root.setOnClickListener(View.OnClickListener { onChannelClicked(channel) })
    }
}

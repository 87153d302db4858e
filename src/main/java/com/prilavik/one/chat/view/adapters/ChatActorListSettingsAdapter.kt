/*
 * Binds each ChatActorItem to a chat_actor_with_conversation_select row. updateActors swaps in the
 * new list as given, with null meaning empty, and redraws every row. Each row's click listener
 * reports that row's item to the ChatActorListener.
 */
package com.prilavik.one.chat.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.binding.ChatActorWithConversationSelectBinding
import com.prilavik.one.chat.conversation.ChatActorItem

/**
 * The members on the channel settings screen; a tap hands the member to [listener].
 */
class ChatActorListSettingsAdapter(private val listener: ChatActorListener) :
    RecyclerView.Adapter<BindingViewHolder<ChatActorWithConversationSelectBinding>>() {

    private var actors: List<ChatActorItem> = emptyList()

    fun updateActors(actors: List<ChatActorItem>?) {
        // Nothing is sorted or filtered here, so rows keep the order the caller passes.
        this.actors = actors ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = actors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(DataBindingUtil.inflate<ChatActorWithConversationSelectBinding>(
            LayoutInflater.from(parent.context), R.layout.chat_actor_with_conversation_select, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder<ChatActorWithConversationSelectBinding>, position: Int) {
        val item = actors[position]
        holder.binding.item = item
        // A new listener on each bind captures the current item, so a recycled row never reports
        // the actor it showed earlier.
        holder.binding.clickListener = android.view.View.OnClickListener { listener.onActorClicked(item) }
    }
}

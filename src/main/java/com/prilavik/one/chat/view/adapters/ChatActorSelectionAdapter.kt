/*
 * Renders the pick list with two kinds of row, chosen per item. A selectable item gets a selection
 * row with a click handler, and any other item gets a name-only row with none. The view type is
 * the layout id itself, so onCreateViewHolder inflates it directly and onBindViewHolder branches
 * on the binding's class.
 */
package com.prilavik.one.chat.view.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.binding.ChatActorSelectionBinding
import com.prilavik.one.binding.ChatActorWithNameBinding
import com.prilavik.one.chat.conversation.ChatActorItem

/**
 * The pick list of the new conversation screen: members already in the conversation by name,
 * the others with a check box; a tap on one of those hands it to [listener].
 */
class ChatActorSelectionAdapter(private val listener: ChatActorListener) :
    RecyclerView.Adapter<BindingViewHolder<ViewDataBinding>>() {

    private var actors: List<ChatActorItem> = emptyList()

    fun updateActors(actors: List<ChatActorItem>?) {
        this.actors = actors ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = actors.size

    /**
     * For example, an existing member (selectable false) gets chat_actor_with_name and cannot be
     * tapped, because that binding gets no listener.
     */
    override fun getItemViewType(position: Int) =
        if (actors[position].selectable) R.layout.chat_actor_selection else R.layout.chat_actor_with_name

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), viewType, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder<ViewDataBinding>, position: Int) {
        val item = actors[position]
        val binding = holder.binding
        when (binding) {
            is ChatActorSelectionBinding -> {
                // The whole item is bound so the row can show its selected state, while the name
                // row only needs the actor.
                binding.item = item
                binding.clickListener = View.OnClickListener { listener.onActorClicked(item) }
            }
            is ChatActorWithNameBinding -> binding.actor = item.actor
        }
    }
}

/*
 * Flattens a channel and its messages into rows for a RecyclerView. update rebuilds the whole list
 * and redraws it. Each Row carries its layout id, which is used as the view type, so
 * onCreateViewHolder inflates by that id and onBindViewHolder casts the binding to the class that
 * matches the row.
 */
package com.prilavik.one.chat.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.binding.ChatConversationCreatedByBinding
import com.prilavik.one.binding.ChatConversationHeaderBinding
import com.prilavik.one.binding.ChatConversationInfoBinding
import com.prilavik.one.binding.ChatConversationMessageContentBinding
import com.prilavik.one.binding.ChatConversationMessageItemBinding
import com.prilavik.one.binding.ChatConversationOthersMessageItemBinding
import com.prilavik.one.binding.ChatConversationTimestampBinding
import com.prilavik.one.chat.conversation.ChatChannel
import com.prilavik.one.chat.conversation.ChatMessage
import com.prilavik.one.chat.conversation.MessageType
import java.util.Calendar
import java.util.Date

/**
 * The rows of a conversation: the channel header, who created it, then the messages with a day
 * separator before the first message of each day. Messages of [myId] show whether the others read
 * them (index up to lastReadByOthers) or whether sending failed.
 */
class ConversationAdapter : RecyclerView.Adapter<BindingViewHolder<ViewDataBinding>>() {

    /**
     * Every subclass fixes its layout except Message, whose layout depends on the message's kind
     * and sender.
     */
    private sealed class Row(val layout: Int) {
        class Header(val channel: ChatChannel) : Row(R.layout.chat_conversation_header)
        class CreatedBy(val channel: ChatChannel) : Row(R.layout.chat_conversation_created_by)
        class Timestamp(val date: Date) : Row(R.layout.chat_conversation_timestamp)
        class Message(val message: ChatMessage, layout: Int, val read: Boolean) : Row(layout)
    }

    private var rows: List<Row> = emptyList()

    fun update(channel: ChatChannel?, messages: List<ChatMessage>?, lastReadByOthers: Long, myId: Long?) {
        val newRows = mutableListOf<Row>()
        if (channel != null) {
            newRows.add(Row.Header(channel))
            // The created-by row appears only when the channel has a creator; with no channel,
            // neither header row is added.
            if (channel.createdBy != null) newRows.add(Row.CreatedBy(channel))
        }
        var lastDay: Calendar? = null
        for (message in messages ?: emptyList()) {
            val day = Calendar.getInstance().apply { time = message.date }
            // A separator goes before the first message and wherever year or day of year differs
            // from the previous message, in the default time zone. For example, 23:50 and 00:10
            // the next day are split, while two messages on the same day are not. Only
            // neighbouring messages are compared, so an unsorted list can repeat a day.
            if (lastDay == null || lastDay[Calendar.YEAR] != day[Calendar.YEAR] || lastDay[Calendar.DAY_OF_YEAR] != day[Calendar.DAY_OF_YEAR])
                newRows.add(Row.Timestamp(message.date))
            lastDay = day
            // Order matters: info lines come first, then any message with an attachment or preview
            // uses the content layout whatever its sender; only plain messages are split by
            // sender.
            val layout = when {
                message.type == MessageType.Info -> R.layout.chat_conversation_info
                message.attachment != null || message.previewAttachment != null -> R.layout.chat_conversation_message_content
                message.actorId == myId -> R.layout.chat_conversation_message_item
                else -> R.layout.chat_conversation_others_message_item
            }
            // Read means the index is at most lastReadByOthers; with 7, messages 0 to 7 are read
            // and 8 is not. Only the own-message binding receives this flag.
            newRows.add(Row.Message(message, layout, message.index <= lastReadByOthers))
        }
        rows = newRows
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BindingViewHolder(DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), viewType, parent, false))

    override fun onBindViewHolder(holder: BindingViewHolder<ViewDataBinding>, position: Int) {
        val row = rows[position]
        val binding = holder.binding
        // The casts hold because a row's view type is its own layout, and that layout decides the
        // binding class created for it.
        when (row) {
            is Row.Header -> (binding as ChatConversationHeaderBinding).channel = row.channel
            is Row.CreatedBy -> (binding as ChatConversationCreatedByBinding).channel = row.channel
            is Row.Timestamp -> (binding as ChatConversationTimestampBinding).date = row.date
            is Row.Message -> when (binding) {
                is ChatConversationInfoBinding -> binding.message = row.message
                is ChatConversationMessageContentBinding -> binding.message = row.message
                is ChatConversationMessageItemBinding -> {
                    binding.message = row.message
                    binding.read = row.read
                }
                is ChatConversationOthersMessageItemBinding -> binding.message = row.message
            }
        }
    }
}

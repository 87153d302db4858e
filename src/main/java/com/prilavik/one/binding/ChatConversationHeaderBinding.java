/*
 * Fills the conversation header from a ChatChannel: its title, and a participant line built from a
 * string resource with the channel's member count as its argument. A null channel clears both.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatChannel;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * First row of a conversation: the channel title and its number of participants.
 */
public class ChatConversationHeaderBinding extends ChatViewDataBinding {
    public final TextView conversationHeaderTitle;
    public final TextView conversationHeaderMembers;
    private ChatChannel channel;

    public ChatConversationHeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        conversationHeaderTitle = root.findViewById(R.id.conversation_header_title);
        conversationHeaderMembers = root.findViewById(R.id.conversation_header_members);
    }

    public ChatChannel getChannel() {
        return channel;
    }

    public void setChannel(ChatChannel channel) {
        this.channel = channel;
        conversationHeaderTitle.setText(channel == null ? null : channel.getTitle());
        // getString with a format argument puts the count into the resource text; the ternary
        // makes sure the member count is read only for a non-null channel.
        conversationHeaderMembers.setText(channel == null ? null : getRoot().getResources().getString(
                R.string.chat_conversation_number_participants, channel.getMemberCount()));
    }
}

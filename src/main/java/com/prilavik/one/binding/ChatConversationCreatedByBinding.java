/*
 * Writes the created-by line of a conversation from a ChatChannel, joining the creator's name with
 * the creation date formatted in the default locale's default date style.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatChannel;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

import java.text.DateFormat;

/**
 * Row telling who created the conversation, and when.
 */
public class ChatConversationCreatedByBinding extends ChatViewDataBinding {
    public final TextView createdByText;
    private ChatChannel channel;

    public ChatConversationCreatedByBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        createdByText = root.findViewById(R.id.created_by_text);
    }

    public ChatChannel getChannel() {
        return channel;
    }

    public void setChannel(ChatChannel channel) {
        this.channel = channel;
        // Without a channel or a creator there is nothing to name, so the text is cleared and the
        // date is never formatted.
        if (channel == null || channel.getCreatedBy() == null) {
            createdByText.setText(null);
            return;
        }
        // The creator's name and the formatted date are passed as the two format arguments of the
        // string resource.
        createdByText.setText(getRoot().getResources().getString(R.string.chat_conversation_created_by,
                channel.getCreatedBy().getName(), DateFormat.getDateInstance().format(channel.getDateCreated())));
    }
}

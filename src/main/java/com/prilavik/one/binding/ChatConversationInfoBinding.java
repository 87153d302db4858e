/*
 * Shows the text of an info message in a single TextView. setMessage keeps the message for
 * getMessage and writes its text at once, clearing it when the message is null.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatMessage;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * An info message of a conversation (someone joined, left, ...), shown centred.
 */
public class ChatConversationInfoBinding extends ChatViewDataBinding {
    public final TextView infoText;
    private ChatMessage message;

    public ChatConversationInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        infoText = root.findViewById(R.id.info_text);
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        // Only the message text is used; author and date are not shown here.
        infoText.setText(message == null ? null : message.getMessage());
    }
}

/*
 * Fills a row for another member's message with the author name, the text and the time of day,
 * formatted per the device's 12- or 24-hour setting. setMessage writes all three views at once and
 * clears them for a null message.
 */
package com.prilavik.one.binding;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatMessage;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * A message another member sent: author, text and time.
 */
public class ChatConversationOthersMessageItemBinding extends ChatViewDataBinding {
    public final TextView messageAuthor;
    public final TextView messageText;
    public final TextView messageTime;
    private ChatMessage message;

    public ChatConversationOthersMessageItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        messageAuthor = root.findViewById(R.id.message_author);
        messageText = root.findViewById(R.id.message_text);
        messageTime = root.findViewById(R.id.message_time);
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        messageAuthor.setText(message == null ? null : message.getActorName());
        messageText.setText(message == null ? null : message.getMessage());
        // No failure or read state is shown for these messages, and the date is read only for a
        // non-null message.
        messageTime.setText(message == null ? null : DateFormat.getTimeFormat(getRoot().getContext()).format(message.getDate()));
    }
}

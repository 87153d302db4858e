/*
 * Shows a message the user sent, with its text and a status line. Both setMessage and setRead end
 * in updateStatus, so the status reflects the latest message and read flag in whatever order they
 * are set.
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
 * A message the signed-in user sent: text, time and its state (not sent, or read by the others).
 */
public class ChatConversationMessageItemBinding extends ChatViewDataBinding {
    public final TextView messageText;
    public final TextView messageStatus;
    private ChatMessage message;
    private Boolean read;

    public ChatConversationMessageItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        messageText = root.findViewById(R.id.message_text);
        messageStatus = root.findViewById(R.id.message_status);
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
        messageText.setText(message == null ? null : message.getMessage());
        updateStatus();
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
        updateStatus();
    }

    /**
     * Chooses among three texts: nothing for a null message; the not-sent string when the message
     * failed; otherwise the time in the device's 12- or 24-hour format, wrapped in the read string
     * while read is true. A null read counts as false through safeUnbox.
     */
    private void updateStatus() {
        if (message == null) {
            messageStatus.setText(null);
        } else if (message.getFailure()) {
            messageStatus.setText(R.string.chat_message_not_sent);
        } else {
            String time = DateFormat.getTimeFormat(getRoot().getContext()).format(message.getDate());
            messageStatus.setText(safeUnbox(read) ? getRoot().getResources().getString(R.string.chat_message_read, time) : time);
        }
    }
}

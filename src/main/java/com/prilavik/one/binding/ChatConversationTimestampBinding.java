/*
 * Turns a Date into a day separator text using the default locale's FULL date style; a null date
 * clears the text.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

import java.text.DateFormat;
import java.util.Date;

/**
 * Day separator between the messages of a conversation.
 */
public class ChatConversationTimestampBinding extends ChatViewDataBinding {
    public final TextView timestampText;
    private Date date;

    public ChatConversationTimestampBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        timestampText = root.findViewById(R.id.timestamp_text);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        // Only the date part is formatted, so two times on the same day give the same text.
        timestampText.setText(date == null ? null : DateFormat.getDateInstance(DateFormat.FULL).format(date));
    }
}

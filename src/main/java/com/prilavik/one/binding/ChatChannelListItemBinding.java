/*
 * Fills a channel list row from a ChatChannel: title, the text of its last message, a date label
 * and the unread count. setChannel writes every view at once, and the counter's visibility follows
 * getHasUnreadMessages through setVisible.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatChannel;
import com.prilavik.one.chat.conversation.ChatMessage;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * One row of the channel list: title, last message, date and the unread count.
 */
public class ChatChannelListItemBinding extends ChatViewDataBinding {
    public final ImageView channelIcon;
    public final TextView channelTitle;
    public final TextView channelLastMessage;
    public final TextView channelDate;
    public final TextView channelUnread;
    private ChatChannel channel;

    public ChatChannelListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        channelIcon = root.findViewById(R.id.channel_icon);
        channelTitle = root.findViewById(R.id.channel_title);
        channelLastMessage = root.findViewById(R.id.channel_last_message);
        channelDate = root.findViewById(R.id.channel_date);
        channelUnread = root.findViewById(R.id.channel_unread);
    }

    public ChatChannel getChannel() {
        return channel;
    }

    public void setChannel(ChatChannel channel) {
        this.channel = channel;
        channelTitle.setText(channel == null ? null : channel.getTitle());
        // The last message gets its own null check, so a channel with no last message clears the
        // preview text.
        ChatMessage lastMessage = channel == null ? null : channel.getLastMessage();
        channelLastMessage.setText(lastMessage == null ? null : lastMessage.getMessage());
        channelDate.setText(channel == null ? null : channel.getDateLabel());
        // The count becomes text through String.valueOf, e.g. 3 becomes "3"; it is written even
        // when the visibility flag is false.
        channelUnread.setText(channel == null ? null : String.valueOf(channel.getUnreadMessages()));
        // A null channel, or one without unread messages, passes false.
        setVisible(channelUnread, channel != null && channel.getHasUnreadMessages());
    }
}

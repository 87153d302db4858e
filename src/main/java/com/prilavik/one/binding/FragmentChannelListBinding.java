/*
 * Wraps the channel list screen: a new-conversation button, a SwipeRefreshLayout around the
 * channel RecyclerView and an empty-state text. Views are found by ID once, and each setter
 * applies its value straight away rather than through a scheduled rebind.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Binding of fragment_channel_list: the channels, pull to refresh and the new conversation button.
 */
public class FragmentChannelListBinding extends ChatViewDataBinding {
    public final Button newConversationButton;
    public final SwipeRefreshLayout channelListRefresh;
    public final RecyclerView channelList;
    public final TextView channelListEmpty;
    private View.OnClickListener clickListener;
    private Boolean isEmpty;

    public FragmentChannelListBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        newConversationButton = root.findViewById(R.id.new_conversation_button);
        channelListRefresh = root.findViewById(R.id.channel_list_refresh);
        channelList = root.findViewById(R.id.channel_list);
        channelListEmpty = root.findViewById(R.id.channel_list_empty);
        // Starts isEmpty at false so the empty text begins from a defined state before any data is
        // set.
        setIsEmpty(false);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // Only the new-conversation button gets the listener; refresh and list events are not
        // wired here, and callers reach those views through the public fields.
        newConversationButton.setOnClickListener(clickListener);
    }

    public Boolean getIsEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(Boolean isEmpty) {
        this.isEmpty = isEmpty;
        setVisible(channelListEmpty, isEmpty);
    }
}

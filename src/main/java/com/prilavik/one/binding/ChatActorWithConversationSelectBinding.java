/*
 * Fills a member row from a ChatActorItem with the actor's name and title, and routes one click
 * listener to both the row and its conversation button. The views are found once by ID and setItem
 * writes them at once; a null item clears both texts.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatActorItem;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * A conversation member with a button that opens a direct conversation with them.
 */
public class ChatActorWithConversationSelectBinding extends ChatViewDataBinding {
    public final TextView actorName;
    public final TextView actorTitle;
    public final Button actorConversationButton;
    private ChatActorItem item;
    private View.OnClickListener clickListener;

    public ChatActorWithConversationSelectBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        actorName = root.findViewById(R.id.actor_name);
        actorTitle = root.findViewById(R.id.actor_title);
        actorConversationButton = root.findViewById(R.id.actor_conversation_button);
    }

    public ChatActorItem getItem() {
        return item;
    }

    public void setItem(ChatActorItem item) {
        this.item = item;
        // Only name and title are shown here; the item's selected and selectable flags are not
        // read.
        actorName.setText(item == null ? null : item.getActor().getName());
        actorTitle.setText(item == null ? null : item.getActor().getTitle());
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The same listener serves the row and the button, so a handler that needs to tell them
        // apart has to check the clicked view's ID.
        setClickListener(clickListener, getRoot(), actorConversationButton);
    }
}

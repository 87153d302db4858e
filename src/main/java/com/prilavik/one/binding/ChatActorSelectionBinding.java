/*
 * Fills one actor row from a ChatActorItem: the check box mirrors the item's selected and
 * selectable flags, and the two texts show the actor's name and title. Views are looked up once in
 * the constructor. setItem writes them straight away instead of scheduling a rebind, and
 * setClickListener routes one listener to both the row and its check box.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatActorItem;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * An actor that can be picked for a conversation: check box, name and title.
 */
public class ChatActorSelectionBinding extends ChatViewDataBinding {
    public final CheckBox actorSelected;
    public final TextView actorName;
    public final TextView actorTitle;
    private ChatActorItem item;
    private View.OnClickListener clickListener;

    public ChatActorSelectionBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        actorSelected = root.findViewById(R.id.actor_selected);
        actorName = root.findViewById(R.id.actor_name);
        actorTitle = root.findViewById(R.id.actor_title);
    }

    public ChatActorItem getItem() {
        return item;
    }

    public void setItem(ChatActorItem item) {
        this.item = item;
        // A null item leaves the box unchecked and disabled and clears both texts.
        actorSelected.setChecked(item != null && item.getSelected());
        actorSelected.setEnabled(item != null && item.getSelectable());
        actorName.setText(item == null ? null : item.getActor().getName());
        actorTitle.setText(item == null ? null : item.getActor().getTitle());
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        setClickListener(clickListener, getRoot(), actorSelected);
    }
}

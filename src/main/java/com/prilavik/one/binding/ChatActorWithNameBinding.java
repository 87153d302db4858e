/*
 * Shows a ChatActor's name and title in a row. The views are found once by ID, and setActor writes
 * both texts at once, with a null actor clearing them.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.conversation.ChatActor;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * An actor shown by name and title only (a member who is already in the conversation).
 */
public class ChatActorWithNameBinding extends ChatViewDataBinding {
    public final TextView actorName;
    public final TextView actorTitle;
    private ChatActor actor;

    public ChatActorWithNameBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        actorName = root.findViewById(R.id.actor_name);
        actorTitle = root.findViewById(R.id.actor_title);
    }

    public ChatActor getActor() {
        return actor;
    }

    /**
     * The actor is kept so getActor returns the last value set, including null.
     */
    public void setActor(ChatActor actor) {
        this.actor = actor;
        actorName.setText(actor == null ? null : actor.getName());
        actorTitle.setText(actor == null ? null : actor.getTitle());
    }
}

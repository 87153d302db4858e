/*
 * Wraps the actor list screen: a nested actor management toolbar, a search field, the actor
 * RecyclerView and an empty-state text. Header, click listener and progress are stored here and
 * forwarded to the toolbar binding, while isEmpty drives the empty text directly. Each setter
 * applies its value at once.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Binding of fragment_chat_actor_list: search field, actor list and the actor management toolbar.
 */
public class FragmentChatActorListBinding extends ChatViewDataBinding {
    public final ActionbarChatActorManagementBinding toolbar;
    public final EditText actorSearch;
    public final RecyclerView actorList;
    public final TextView actorListEmpty;
    private String header;
    private View.OnClickListener clickListener;
    private Boolean showProgress;
    private Boolean isEmpty;

    public FragmentChatActorListBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // The toolbar's own binding is built on the view under R.id.toolbar; the constructor then
        // turns its back button on and starts isEmpty at false.
        toolbar = new ActionbarChatActorManagementBinding(bindingComponent, root.findViewById(R.id.toolbar));
        actorSearch = root.findViewById(R.id.actor_search);
        actorList = root.findViewById(R.id.actor_list);
        actorListEmpty = root.findViewById(R.id.actor_list_empty);
        toolbar.setShowBackButton(true);
        setIsEmpty(false);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
        toolbar.setHeader(header);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // Only the toolbar receives the listener; the search field and the list are not wired
        // here.
        toolbar.setClickListener(clickListener);
    }

    public Boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;
        // Unlike isEmpty, showProgress gets no start value in the constructor, so it stays null
        // until set.
        toolbar.setShowProgress(showProgress);
    }

    public Boolean getIsEmpty() {
        return isEmpty;
    }

    public void setIsEmpty(Boolean isEmpty) {
        this.isEmpty = isEmpty;
        setVisible(actorListEmpty, isEmpty);
    }
}

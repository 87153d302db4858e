/*
 * Finds the back button and title view once by id. setTitle stores the title and shows it, and
 * setClickListener stores the listener and attaches it to the back button only.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Toolbar of the channel settings screen: back and the channel title.
 */
public class ActionbarChatChannelSettingsBinding extends ChatViewDataBinding {
    public final Button backButton;
    public final TextView actionbarTitle;
    /**
     * Null until setTitle runs, which the constructor does not call, so until then the view keeps
     * the text from its layout.
     */
    private String title;
    private View.OnClickListener clickListener;

    public ActionbarChatChannelSettingsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backButton = root.findViewById(R.id.back_button);
        actionbarTitle = root.findViewById(R.id.actionbar_title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        actionbarTitle.setText(title);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The title view gets no listener.
        backButton.setOnClickListener(clickListener);
    }
}

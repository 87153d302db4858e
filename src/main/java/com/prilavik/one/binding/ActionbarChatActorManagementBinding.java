/*
 * Finds the toolbar's views once by id. Each setter stores its value and pushes it to the views at
 * once, and each getter returns the stored value rather than reading a view.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Toolbar of the actor list and new group screens: back, header, progress and create.
 */
public class ActionbarChatActorManagementBinding extends ChatViewDataBinding {
    public final Button backButton;
    public final TextView actionbarTitle;
    public final ProgressBar actionbarProgress;
    public final Button createButton;
    /**
     * Kept only to answer getHeader; the title view's text is set alongside it.
     */
    private String header;
    /**
     * Null until setShowBackButton runs, because the constructor sets only showProgress.
     */
    private Boolean showBackButton;
    private Boolean showProgress;
    private View.OnClickListener clickListener;

    public ActionbarChatActorManagementBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backButton = root.findViewById(R.id.back_button);
        actionbarTitle = root.findViewById(R.id.actionbar_title);
        actionbarProgress = root.findViewById(R.id.actionbar_progress);
        createButton = root.findViewById(R.id.create_button);
        // Starting with progress off leaves the spinner hidden and the create button enabled.
        setShowProgress(false);
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
        actionbarTitle.setText(header);
    }

    public Boolean getShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(Boolean showBackButton) {
        this.showBackButton = showBackButton;
        setVisible(backButton, showBackButton);
    }

    public Boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;
        setVisible(actionbarProgress, showProgress);
        // Create is disabled while progress shows: true disables it, and false enables it again.
        createButton.setEnabled(!safeUnbox(showProgress));
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The same listener is handed on to both the back and create buttons.
        setClickListener(clickListener, backButton, createButton);
    }
}

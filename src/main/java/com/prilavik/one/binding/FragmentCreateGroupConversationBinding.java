/*
 * Holds the views for creating a group: its own name field and progress bar, plus a nested toolbar
 * binding built over the included toolbar view. Most setters keep the value in a field and forward
 * it to that toolbar binding. setLoading and setShowNameField drive this layout's own views
 * instead. The constructor calls setLoading(false), so the screen starts idle and editable.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Binding of fragment_create_group_conversation: the group name and the actor management toolbar.
 */
public class FragmentCreateGroupConversationBinding extends ChatViewDataBinding {
    public final ActionbarChatActorManagementBinding toolbar;
    public final EditText groupName;
    public final ProgressBar groupProgress;
    private Boolean loading;
    private String header;
    private View.OnClickListener clickListener;
    private Boolean showBackButton;
    private Boolean showProgress;
    private Boolean showNameField;

    public FragmentCreateGroupConversationBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // The toolbar is bound by hand on the included view, so setHeader, setClickListener,
        // setShowBackButton and setShowProgress reach its views only through this object.
        toolbar = new ActionbarChatActorManagementBinding(bindingComponent, root.findViewById(R.id.toolbar));
        groupName = root.findViewById(R.id.group_name);
        groupProgress = root.findViewById(R.id.group_progress);
        setLoading(false);
    }

    public Boolean getLoading() {
        return loading;
    }

    /** While loading the progress shows and the name and create button are disabled. */
    public void setLoading(Boolean loading) {
        this.loading = loading;
        setVisible(groupProgress, loading);
        groupName.setEnabled(!safeUnbox(loading));
        toolbar.createButton.setEnabled(!safeUnbox(loading));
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
        // The listener goes only to the toolbar; the name field and progress bar get no click
        // handling here.
        toolbar.setClickListener(clickListener);
    }

    public Boolean getShowBackButton() {
        return showBackButton;
    }

    public void setShowBackButton(Boolean showBackButton) {
        this.showBackButton = showBackButton;
        toolbar.setShowBackButton(showBackButton);
    }

    public Boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;
        toolbar.setShowProgress(showProgress);
    }

    public Boolean getShowNameField() {
        return showNameField;
    }

    public void setShowNameField(Boolean showNameField) {
        this.showNameField = showNameField;
        // Only the visibility of the name field changes; its text and enabled state are left as
        // they are.
        setVisible(groupName, showNameField);
    }
}

/*
 * Wraps the channel settings screen: a nested toolbar binding, a progress bar, the mute row, a
 * participant count text, the member list and the add, leave and report buttons. Setters write to
 * the views or forward to the toolbar binding at once. One click listener is shared by the toolbar
 * and four of the controls, and the constructor starts progress and the leave button with their
 * flags set to false.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.binding.ChatViewDataBinding;

/**
 * Binding of fragment_channel_settings.
 */
public class FragmentChannelSettingsBinding extends ChatViewDataBinding {
    public final ActionbarChatChannelSettingsBinding toolbar;
    public final ProgressBar channelSettingsProgress;
    public final ImageView channelSettingsMuteIcon;
    public final TextView channelSettingsMuteTitle;
    public final CompoundButton channelSettingsMuteToggle;
    public final TextView channelSettingsNumParticipantsText;
    public final RecyclerView channelSettingsMembers;
    public final Button addMembersButton;
    public final Button leaveConversationButton;
    public final Button reportAbuseButton;
    private View.OnClickListener clickListener;
    private String channelTitle;
    private Boolean showProgress;
    private Boolean canLeave;

    public FragmentChannelSettingsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // The toolbar is an included layout, so its own binding is built on the view found under
        // R.id.toolbar, and the title and listener reach it through that binding.
        toolbar = new ActionbarChatChannelSettingsBinding(bindingComponent, root.findViewById(R.id.toolbar));
        channelSettingsProgress = root.findViewById(R.id.channel_settings_progress);
        channelSettingsMuteIcon = root.findViewById(R.id.channel_settings_mute_icon);
        channelSettingsMuteTitle = root.findViewById(R.id.channel_settings_mute_title);
        channelSettingsMuteToggle = root.findViewById(R.id.channel_settings_mute_toggle);
        channelSettingsNumParticipantsText = root.findViewById(R.id.channel_settings_num_participants_text);
        channelSettingsMembers = root.findViewById(R.id.channel_settings_members);
        addMembersButton = root.findViewById(R.id.add_members_button);
        leaveConversationButton = root.findViewById(R.id.leave_conversation_button);
        reportAbuseButton = root.findViewById(R.id.report_abuse_button);
        // These two calls need the views found above; they give showProgress and canLeave a
        // non-null start value of false.
        setShowProgress(false);
        setCanLeave(false);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        toolbar.setClickListener(clickListener);
        // The same listener goes to the mute toggle and the three buttons, so it has to tell them
        // apart by the clicked view; the icon, the texts and the member list get none.
        setClickListener(clickListener, channelSettingsMuteToggle, addMembersButton, leaveConversationButton, reportAbuseButton);
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        // The title is stored here and shown only through the toolbar binding.
        toolbar.setTitle(channelTitle);
    }

    public Boolean getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(Boolean showProgress) {
        this.showProgress = showProgress;
        setVisible(channelSettingsProgress, showProgress);
    }

    public Boolean getCanLeave() {
        return canLeave;
    }

    public void setCanLeave(Boolean canLeave) {
        this.canLeave = canLeave;
        setVisible(leaveConversationButton, canLeave);
    }
}

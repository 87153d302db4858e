/*
 * Declares the binding for the preferences screen layout: final references to the layout's views,
 * plus two binding variables, isVisible and count, that a concrete subclass turns into view state.
 * The static inflate methods go through DataBindingUtil, which builds the binding instance
 * registered for R.layout.fragment_preferences. That instance's constructor then passes the
 * located views up to this class. Only setIsVisible is left for the subclass to implement; count
 * has no setter here and is reached only through the protected field.
 */
package com.prilavik.one.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.R;
import com.prilavik.one.views.ScreenHeader;

/**
 * Every view field is final and assigned once in the constructor, so each field is only as
 * reliable as the argument order the subclass passes.
 */
public abstract class FragmentPreferencesBaseBinding extends ViewDataBinding {
    public final ImageView profileBackgroundImage;
    public final ImageView logoutIcon;
    public final ImageView accountsIcon;
    public final LinearLayout accountsLayout;
    public final TextView accountsTitle;
    public final AppBarLayout appBar;
    public final LinearLayout chgpicLayout;
    public final LinearLayout chgpwdLayout;
    public final TextView clearLogoutText;
    public final LinearLayout clearDatabaseLayout;
    public final ImageView imageView2;
    public final ImageView ivUserimage;
    public final LinearLayout licenses;
    public final LinearLayout logoutLayout;
    public final LinearLayout otherLayout;
    public final LinearLayout prefLayout;
    public final LinearLayout profileLayout;
    public final TextView pushDisabledText;
    public final LinearLayout pushLayout;
    public final Switch pushMention;
    public final LinearLayout sendLogs;

    public final ImageView submitChevron;
    public final LinearLayout supportLayout;
    public final Switch swPush;
    public final Switch swPushChat;
    public final Switch swPushComment;
    public final TextView profileLabel;
    public final TextView otherLabel;
    public final ScreenHeader toolbar;
    public final TextView changeProfileText;
    public final TextView changePasswordText;
    /**
     * Both variables stay null until set; the subclass below unboxes a null isVisible as false and
     * a null count as 0.
     */
    protected Boolean isVisible;
    protected Integer count;
    public final TextView logoutText;
    public final TextView supportText;
    public final TextView tvUsername;
    public final TextView tvVersion;
    public final LinearLayout userLayout;

    /**
     * Arguments are taken by position, and several parameter names differ from the fields they
     * fill: imageView01 becomes profileBackgroundImage, pushSection becomes chgpwdLayout and
     * textView1 becomes profileLabel. Reordering parameters here without reordering the subclass's
     * bindings[] casts wires the wrong view, or fails a cast at runtime.
     */
    protected FragmentPreferencesBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageView imageView01, ImageView imageView04
            , ImageView accountsIcon, LinearLayout accountsContainer, TextView accountsTitle, AppBarLayout appBar
            , LinearLayout chgpicLayout, LinearLayout pushSection, TextView clearLogout, LinearLayout cleardatabaseLayout
            , ImageView imageView2, ImageView ivUserimage, LinearLayout licensesLayout, LinearLayout logoutLayout
            , LinearLayout otherLayout, LinearLayout prefLayout, LinearLayout profileLayout, TextView pushDisabled
            , LinearLayout pushLayout, Switch pushMention, LinearLayout sendLogsLayout
            , ImageView submitChevron, LinearLayout supportLayout, Switch swPush, Switch swPushChat
            , Switch swPushComment, TextView textView1, TextView textView3, ScreenHeader toolbar
            , TextView tvChgprofile, TextView tvChgpwd, TextView tvLogout, TextView tvSupport, TextView tvUsername
            , TextView tvVersion, LinearLayout userLayout) {
        // localFieldCount tells ViewDataBinding how many observable registration slots to
        // allocate; the preferences subclass passes 0.
        super(bindingComponent, root, localFieldCount);
        this.profileBackgroundImage = imageView01;
        this.logoutIcon = imageView04;
        this.accountsIcon = accountsIcon;
        this.accountsLayout = accountsContainer;
        this.accountsTitle = accountsTitle;
        this.appBar = appBar;
        this.chgpicLayout = chgpicLayout;
        this.chgpwdLayout = pushSection;
        this.clearLogoutText = clearLogout;
        this.clearDatabaseLayout = cleardatabaseLayout;
        this.imageView2 = imageView2;
        this.ivUserimage = ivUserimage;
        this.licenses = licensesLayout;
        this.logoutLayout = logoutLayout;
        this.otherLayout = otherLayout;
        this.prefLayout = prefLayout;
        this.profileLayout = profileLayout;
        this.pushDisabledText = pushDisabled;
        this.pushLayout = pushLayout;
        this.pushMention = pushMention;
        this.sendLogs = sendLogsLayout;
        this.submitChevron = submitChevron;
        this.supportLayout = supportLayout;
        this.swPush = swPush;
        this.swPushChat = swPushChat;
        this.swPushComment = swPushComment;
        this.profileLabel = textView1;
        this.otherLabel = textView3;
        this.toolbar = toolbar;
        this.changeProfileText = tvChgprofile;
        this.changePasswordText = tvChgpwd;
        this.logoutText = tvLogout;
        this.supportText = tvSupport;
        this.tvUsername = tvUsername;
        this.tvVersion = tvVersion;
        this.userLayout = userLayout;
    }

    /**
     * Uses the component set through DataBindingUtil.setDefaultComponent, or null if none was set.
     */
    public static FragmentPreferencesBaseBinding inflate(LayoutInflater inflater
            , ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * attachToRoot follows LayoutInflater rules: when it is false, root only supplies layout
     * params and the caller must add the returned root view itself.
     */
    public static FragmentPreferencesBaseBinding inflate(LayoutInflater inflater
            , ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return DataBindingUtil.<FragmentPreferencesBaseBinding>inflate(inflater, R.layout.fragment_preferences
                , root, attachToRoot, bindingComponent);
    }

    /**
     * The implementation below only stores the value and schedules a rebind; the view changes on
     * the next executeBindings pass, not inside this call.
     */
    public abstract void setIsVisible(Boolean IsVisible);
}

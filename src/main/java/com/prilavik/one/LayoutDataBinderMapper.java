/*
 * Resolves data-binding objects for the app's layouts by extending the library's DataBinderMapper.
 * A static table maps 29 layout resource ids to local indices 1 to 29. getDataBinder looks up that
 * index, checks that the root view's tag equals "layout/<name>_0", and constructs the matching
 * binding class; it throws when the tag is missing or different. getLayoutId goes the other way,
 * from such a tag to the layout resource id, using a map built lazily from resource entry names.
 * convertBrIdToString names four registered binding-variable ids, and collectDependencies returns
 * one further mapper from the library's base adapters.
 */
package com.prilavik.one;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.binding.ChatConversationOthersMessageItemBinding;
import com.prilavik.one.binding.ChatConversationTimestampBinding;
import com.prilavik.one.binding.FragmentBackendSystemsBinding;
import com.prilavik.one.binding.FragmentBackendSystemsCredentialsBinding;
import com.prilavik.one.binding.FragmentChannelListBinding;
import com.prilavik.one.binding.FragmentChannelSettingsBinding;
import com.prilavik.one.binding.FragmentChatActorListBinding;
import com.prilavik.one.binding.FragmentConversationBinding;
import com.prilavik.one.binding.FragmentCreateGroupConversationBinding;
import com.prilavik.one.binding.PinLockActivityBinding;
import com.prilavik.one.binding.FragmentPreferencesBinding;
import com.prilavik.one.binding.FragmentProfileBinding;
import com.prilavik.one.binding.FragmentSearchBinding;
import com.prilavik.one.binding.ActionbarChatActorManagementBinding;
import com.prilavik.one.binding.FragmentTermsBinding;
import com.prilavik.one.binding.NotificationCenterItemBinding;
import com.prilavik.one.binding.PreferencesSystemEntryBinding;
import com.prilavik.one.binding.ActionbarChatChannelSettingsBinding;
import com.prilavik.one.binding.AppListFieldBinding;
import com.prilavik.one.binding.AppListFieldItemBinding;
import com.prilavik.one.binding.ChatActorSelectionBinding;
import com.prilavik.one.binding.ChatActorWithConversationSelectBinding;
import com.prilavik.one.binding.ChatActorWithNameBinding;
import com.prilavik.one.binding.ChatChannelListItemBinding;
import com.prilavik.one.binding.ChatConversationCreatedByBinding;
import com.prilavik.one.binding.ChatConversationHeaderBinding;
import com.prilavik.one.binding.ChatConversationInfoBinding;
import com.prilavik.one.binding.ChatConversationMessageContentBinding;
import com.prilavik.one.binding.ChatConversationMessageItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The three lookup tables are static and built once per class load, so every instance shares them.
 * layoutIdLookup is filled in the static initializer; InnerBrLookup and InnerLayoutIdLookup are
 * filled when those nested classes are first touched.
 */
public class LayoutDataBinderMapper extends DataBinderMapper {
    /**
     * Local indices run from 1 to 29 and are all positive, because a SparseIntArray lookup returns
     * 0 for a missing key, and 0 must stay free to mean "unregistered layout". The static block
     * below stores literal numbers rather than these constants, so any renumbering here must be
     * matched there, or a layout will reach the wrong case.
     */
    private static final int LAYOUT_ACTIONBARCHATACTORMANAGEMENT = 1;

    private static final int LAYOUT_ACTIONBARCHATCHANNELSETTINGS = 2;

    private static final int LAYOUT_APPLISTFIELD = 3;

    private static final int LAYOUT_APPLISTFIELDITEM = 4;

    private static final int LAYOUT_CHATACTORSELECTION = 5;

    private static final int LAYOUT_CHATACTORWITHCONVERSATIONSELECT = 6;

    private static final int LAYOUT_CHATACTORWITHNAME = 7;

    private static final int LAYOUT_CHATCHANNELLISTITEM = 8;

    private static final int LAYOUT_CHATCONVERSATIONCREATEDBY = 9;

    private static final int LAYOUT_CHATCONVERSATIONHEADER = 10;

    private static final int LAYOUT_CHATCONVERSATIONINFO = 11;

    private static final int LAYOUT_CHATCONVERSATIONMESSAGECONTENT = 12;

    private static final int LAYOUT_CHATCONVERSATIONMESSAGEITEM = 13;

    private static final int LAYOUT_CHATCONVERSATIONOTHERSMESSAGEITEM = 14;

    private static final int LAYOUT_CHATCONVERSATIONTIMESTAMP = 15;

    private static final int LAYOUT_FRAGMENTBACKENDSYSTEMS = 16;

    private static final int LAYOUT_FRAGMENTBACKENDSYSTEMSCREDENTIALS = 17;

    private static final int LAYOUT_FRAGMENTCHANNELLIST = 18;

    private static final int LAYOUT_FRAGMENTCHANNELSETTINGS = 19;

    private static final int LAYOUT_FRAGMENTCHATACTORLIST = 20;

    private static final int LAYOUT_FRAGMENTCONVERSATION = 21;

    private static final int LAYOUT_FRAGMENTCREATEGROUPCONVERSATION = 22;

    private static final int LAYOUT_FRAGMENTPINREGISTER = 23;

    private static final int LAYOUT_FRAGMENTPREFERENCES = 24;

    private static final int LAYOUT_FRAGMENTPROFILE = 25;

    private static final int LAYOUT_FRAGMENTSEARCH = 26;

    private static final int LAYOUT_FRAGMENTTERMS = 27;

    private static final int LAYOUT_NOTIFICATIONCENTERITEM = 28;

    private static final int LAYOUT_PREFERENCESSYSTEMENTRY = 29;

    /**
     * Maps R.layout resource ids to the local indices above. The capacity of 29 equals the number
     * of entries, so filling it needs no resize.
     */
    private static final SparseIntArray layoutIdLookup = new SparseIntArray(29);

    static {
        // Each put pairs one layout resource with the literal index of its constant. For example,
        // fragment_terms gets 27, which equals LAYOUT_FRAGMENTTERMS and selects the case that
        // builds FragmentTermsBinding.
        layoutIdLookup.put(R.layout.actionbar_chat_actor_management, 1);
        layoutIdLookup.put(R.layout.actionbar_chat_channel_settings, 2);
        layoutIdLookup.put(R.layout.app_list_field, 3);
        layoutIdLookup.put(R.layout.app_list_field_item, 4);
        layoutIdLookup.put(R.layout.chat_actor_selection, 5);
        layoutIdLookup.put(R.layout.chat_actor_with_conversation_select, 6);
        layoutIdLookup.put(R.layout.chat_actor_with_name, 7);
        layoutIdLookup.put(R.layout.chat_channel_list_item, 8);
        layoutIdLookup.put(R.layout.chat_conversation_created_by, 9);
        layoutIdLookup.put(R.layout.chat_conversation_header, 10);
        layoutIdLookup.put(R.layout.chat_conversation_info, 11);
        layoutIdLookup.put(R.layout.chat_conversation_message_content, 12);
        layoutIdLookup.put(R.layout.chat_conversation_message_item, 13);
        layoutIdLookup.put(R.layout.chat_conversation_others_message_item, 14);
        layoutIdLookup.put(R.layout.chat_conversation_timestamp, 15);
        layoutIdLookup.put(R.layout.fragment_backend_systems, 16);
        layoutIdLookup.put(R.layout.fragment_backend_systems_credentials, 17);
        layoutIdLookup.put(R.layout.fragment_channel_list, 18);
        layoutIdLookup.put(R.layout.fragment_channel_settings, 19);
        layoutIdLookup.put(R.layout.fragment_chat_actor_list, 20);
        layoutIdLookup.put(R.layout.fragment_conversation, 21);
        layoutIdLookup.put(R.layout.fragment_create_group_conversation, 22);
        layoutIdLookup.put(R.layout.fragment_pin_register, 23);
        layoutIdLookup.put(R.layout.fragment_preferences, 24);
        layoutIdLookup.put(R.layout.fragment_profile, 25);
        layoutIdLookup.put(R.layout.fragment_search, 26);
        layoutIdLookup.put(R.layout.fragment_terms, 27);
        layoutIdLookup.put(R.layout.notification_center_item, 28);
        layoutIdLookup.put(R.layout.preferences_system_entry, 29);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a layout id that was never put, so unknown layouts skip
        // the whole block and reach the final return null.
        int localizedLayoutId = layoutIdLookup.get(layoutId);
        if(localizedLayoutId > 0) {
            // The root view's tag identifies which layout variant was inflated. A registered
            // layout whose root has no tag is treated as an error, not as an unknown layout.
            Object tag = view.getTag();
            if(tag == null) {
                throw new java.lang.RuntimeException("view must have a tag");
            }
            // Each case accepts exactly one tag string, ending in "_0", and throws
            // IllegalArgumentException with the received tag otherwise. A case never falls through
            // to the next one.
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIONBARCHATACTORMANAGEMENT: {
                    // The call is made on the string literal, so a tag that is not a String simply
                    // fails the comparison and produces the exception below, not a
                    // ClassCastException.
                    if("layout/actionbar_chat_actor_management_0".equals(tag)) {
                        return new ActionbarChatActorManagementBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for actionbar_chat_actor_management is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIONBARCHATCHANNELSETTINGS: {
                    if("layout/actionbar_chat_channel_settings_0".equals(tag)) {
                        return new ActionbarChatChannelSettingsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for actionbar_chat_channel_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_APPLISTFIELD: {
                    if("layout/app_list_field_0".equals(tag)) {
                        return new AppListFieldBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for app_list_field is invalid. Received: " + tag);
                }
                case  LAYOUT_APPLISTFIELDITEM: {
                    if("layout/app_list_field_item_0".equals(tag)) {
                        return new AppListFieldItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for app_list_field_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATACTORSELECTION: {
                    if("layout/chat_actor_selection_0".equals(tag)) {
                        return new ChatActorSelectionBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_actor_selection is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATACTORWITHCONVERSATIONSELECT: {
                    if("layout/chat_actor_with_conversation_select_0".equals(tag)) {
                        return new ChatActorWithConversationSelectBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_actor_with_conversation_select is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATACTORWITHNAME: {
                    if("layout/chat_actor_with_name_0".equals(tag)) {
                        return new ChatActorWithNameBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_actor_with_name is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCHANNELLISTITEM: {
                    if("layout/chat_channel_list_item_0".equals(tag)) {
                        return new ChatChannelListItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_channel_list_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONCREATEDBY: {
                    if("layout/chat_conversation_created_by_0".equals(tag)) {
                        return new ChatConversationCreatedByBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_created_by is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONHEADER: {
                    if("layout/chat_conversation_header_0".equals(tag)) {
                        return new ChatConversationHeaderBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_header is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONINFO: {
                    if("layout/chat_conversation_info_0".equals(tag)) {
                        return new ChatConversationInfoBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_info is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONMESSAGECONTENT: {
                    if("layout/chat_conversation_message_content_0".equals(tag)) {
                        return new ChatConversationMessageContentBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_message_content is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONMESSAGEITEM: {
                    if("layout/chat_conversation_message_item_0".equals(tag)) {
                        return new ChatConversationMessageItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_message_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONOTHERSMESSAGEITEM: {
                    if("layout/chat_conversation_others_message_item_0".equals(tag)) {
                        return new ChatConversationOthersMessageItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_others_message_item is invalid. Received: " + tag);
                }
                case  LAYOUT_CHATCONVERSATIONTIMESTAMP: {
                    if("layout/chat_conversation_timestamp_0".equals(tag)) {
                        return new ChatConversationTimestampBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for chat_conversation_timestamp is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTBACKENDSYSTEMS: {
                    if("layout/fragment_backend_systems_0".equals(tag)) {
                        return new FragmentBackendSystemsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_backend_systems is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTBACKENDSYSTEMSCREDENTIALS: {
                    if("layout/fragment_backend_systems_credentials_0".equals(tag)) {
                        return new FragmentBackendSystemsCredentialsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_backend_systems_credentials is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCHANNELLIST: {
                    if("layout/fragment_channel_list_0".equals(tag)) {
                        return new FragmentChannelListBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_channel_list is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCHANNELSETTINGS: {
                    if("layout/fragment_channel_settings_0".equals(tag)) {
                        return new FragmentChannelSettingsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_channel_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCHATACTORLIST: {
                    if("layout/fragment_chat_actor_list_0".equals(tag)) {
                        return new FragmentChatActorListBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_chat_actor_list is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCONVERSATION: {
                    if("layout/fragment_conversation_0".equals(tag)) {
                        return new FragmentConversationBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_conversation is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTCREATEGROUPCONVERSATION: {
                    if("layout/fragment_create_group_conversation_0".equals(tag)) {
                        return new FragmentCreateGroupConversationBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_create_group_conversation is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTPINREGISTER: {
                    if("layout/fragment_pin_register_0".equals(tag)) {
                        return new PinLockActivityBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_pin_register is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTPREFERENCES: {
                    if("layout/fragment_preferences_0".equals(tag)) {
                        return new FragmentPreferencesBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_preferences is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTPROFILE: {
                    if("layout/fragment_profile_0".equals(tag)) {
                        return new FragmentProfileBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSEARCH: {
                    if("layout/fragment_search_0".equals(tag)) {
                        return new FragmentSearchBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_search is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTTERMS: {
                    if("layout/fragment_terms_0".equals(tag)) {
                        return new FragmentTermsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_terms is invalid. Received: " + tag);
                }
                case  LAYOUT_NOTIFICATIONCENTERITEM: {
                    if("layout/notification_center_item_0".equals(tag)) {
                        return new NotificationCenterItemBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for notification_center_item is invalid. Received: " + tag);
                }
                case  LAYOUT_PREFERENCESSYSTEMENTRY: {
                    if("layout/preferences_system_entry_0".equals(tag)) {
                        return new PreferencesSystemEntryBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for preferences_system_entry is invalid. Received: " + tag);
                }
            }
        }
        // Only layouts missing from layoutIdLookup reach this point. Every registered index
        // matches a case that either returns a binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        // A null or empty array returns null before anything is read, so view[0] below is never
        // taken from an empty array.
        if(view == null || view.length == 0) {
            return null;
        }
        {
            // For a registered layout, only the first view's tag is checked, and a missing tag
            // throws. A present tag, or a layout missing from the table, ends at the null return
            // below.
            if(layoutIdLookup.get(layoutId) > 0) {
                if(view[0].getTag() == null) {
                    throw new java.lang.RuntimeException("view must have a tag");
                }
            }
        }
        return null;
    }

    /**
     * The layout for a root view tag such as "layout/fragment_terms_0", or 0 if unknown.
     */
    @Override
    public int getLayoutId(String tag) {
        // Returning early for a null tag means the InnerLayoutIdLookup class is not loaded at all.
        // Its initializer, which reads application resources, therefore runs only for a real tag.
        if (tag == null) {
            return 0;
        }
        // Reading sKeys triggers InnerLayoutIdLookup's static initializer on first use. A tag such
        // as "layout/fragment_terms_0" yields R.layout.fragment_terms itself, not the local index
        // 27. Any tag that was never registered gives null, which becomes 0.
        Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
        return layoutId == null ? 0 : layoutId;
    }

    /**
     * The name of a BR variable id, or null if unknown.
     */
    @Override
    public String convertBrIdToString(int id) {
        // Only the four ids put in InnerBrLookup resolve to a name. SparseArray.get returns null
        // for any other id.
        return InnerBrLookup.sKeys.get(id);
    }

    /**
     * Holds the reverse lookup from binding-variable ids to their names. It is a separate class so
     * that the table is built only when convertBrIdToString first runs.
     */
    private static class InnerBrLookup {
        static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(4);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.viewModel, "viewModel");
            sKeys.put(BR.presenter, "presenter");
            sKeys.put(BR.isVisible, "isVisible");
        }
    }

    /**
     * Maps each root-view tag back to its layout resource id. Java initializes a nested class on
     * first access, so this map is built during the first getLayoutId call with a non-null tag,
     * not when the outer class loads. layoutIdLookup is already filled by then, because the outer
     * class's static block has run.
     */
    private static class InnerLayoutIdLookup {
        static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(29);

        static {
            // The tag of each registered layout's root view is "layout/<name>_0".
            for (int i = 0; i < layoutIdLookup.size(); i++) {
                // keyAt walks the layout resource ids in ascending order. The local indices stored
                // as values are not used here; only the keys matter.
                int layoutId = layoutIdLookup.keyAt(i);
                // The tag is derived from the resource entry name, not hard-coded. For
                // R.layout.fragment_terms the entry name is "fragment_terms", which gives the key
                // "layout/fragment_terms_0", the same string getDataBinder compares against. This
                // line needs PrilavikOne.getAppInstance() to return an instance with resources at
                // the moment the map is first built.
                sKeys.put("layout/" + com.prilavik.one.PrilavikOne.getAppInstance().getResources().getResourceEntryName(layoutId) + "_0", layoutId);
            }
        }
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The list holds one element, so it is sized for exactly that.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Adds the data-binding library's base-adapters mapper as the single dependency. A fresh
        // instance is created on each call to this method.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}

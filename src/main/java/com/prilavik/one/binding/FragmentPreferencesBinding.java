/*
 * Concrete binding for the preferences layout that turns two variables into visibility: count
 * drives accountsLayout and isVisible drives chgpwdLayout, both through
 * ViewBindingAdapters.setVisible. The constructor locates every view once with mapBindings, passes
 * them to the base class and then marks a full rebind. Setters and invalidateAll only set bits in
 * mDirtyFlags under the instance lock and request a rebind. executeBindings later takes and clears
 * those bits and updates only the views whose bits are set. No observable fields are registered,
 * so the views change only through the setter or invalidateAll.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.chat.view.adapter.ViewBindingAdapters;

/**
 * Shows accountsLayout only for a positive count and chgpwdLayout only while isVisible is true.
 */
public class FragmentPreferencesBinding extends FragmentPreferencesBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Keys are view ids from R; values are slot indexes in the array mapBindings returns. The
        // private constructor casts by these indexes, so an index changed here must change there
        // too.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.pref_layout, 5);
        sViewsWithIds.put(R.id.profile_layout, 6);
        sViewsWithIds.put(R.id.textView1, 7);
        sViewsWithIds.put(R.id.user_layout, 8);
        sViewsWithIds.put(R.id.iv_userimage, 9);
        sViewsWithIds.put(R.id.tv_username, 10);
        sViewsWithIds.put(R.id.push_layout, 11);
        sViewsWithIds.put(R.id.sw_push, 12);
        sViewsWithIds.put(R.id.sw_push_comment, 13);
        sViewsWithIds.put(R.id.sw_push_chat, 14);
        sViewsWithIds.put(R.id.push_mention, 15);
        sViewsWithIds.put(R.id.push_disabled, 16);
        sViewsWithIds.put(R.id.chgpic_layout, 17);
        sViewsWithIds.put(R.id.tv_chgprofile, 18);
        sViewsWithIds.put(R.id.submit_chevron, 19);
        sViewsWithIds.put(R.id.tv_chgpwd, 20);
        sViewsWithIds.put(R.id.ImageView01, 21);
        sViewsWithIds.put(R.id.accounts_title, 22);
        sViewsWithIds.put(R.id.accounts_icon, 23);
        sViewsWithIds.put(R.id.other_layout, 24);
        sViewsWithIds.put(R.id.textView3, 25);
        sViewsWithIds.put(R.id.support_layout, 26);
        sViewsWithIds.put(R.id.tv_support, 27);
        sViewsWithIds.put(R.id.send_logs, 28);
        sViewsWithIds.put(R.id.licenses, 29);
        sViewsWithIds.put(R.id.logout_layout, 30);
        sViewsWithIds.put(R.id.tv_logout, 31);
        sViewsWithIds.put(R.id.cleardatabase_layout, 32);
        sViewsWithIds.put(R.id.imageView2, 33);
        sViewsWithIds.put(R.id.clear_logout, 34);
        sViewsWithIds.put(R.id.ImageView04, 35);
        sViewsWithIds.put(R.id.tv_version, 36);
    }

    /**
     * The CoordinatorLayout at slot 0, kept so its binding tag can be cleared.
     */
    private final CoordinatorLayout rootLayout;
    // 0x1: count, 0x2: isVisible, 0x4: full rebind
    private long mDirtyFlags = -1L;

    /**
     * Delegates so that mapBindings runs before the private constructor's super call consumes the
     * views.
     */
    public FragmentPreferencesBinding(DataBindingComponent bindingComponent, View root) {
        // 37 slots: 0 is the root, 1 is chgpwdLayout, 2 is accountsLayout, and 3-36 are the ids
        // in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 37, sIncludes, sViewsWithIds));
    }

    /**
     * Passes 0 as localFieldCount because neither variable is an observable that needs a
     * registration slot.
     */
    private FragmentPreferencesBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.ImageView) bindings[21]
                , (android.widget.ImageView) bindings[35]
                , (android.widget.ImageView) bindings[23]
                , (android.widget.LinearLayout) bindings[2]
                , (android.widget.TextView) bindings[22]
                , (com.google.android.material.appbar.AppBarLayout) bindings[3]
                , (android.widget.LinearLayout) bindings[17]
                , (android.widget.LinearLayout) bindings[1]
                , (android.widget.TextView) bindings[34]
                , (android.widget.LinearLayout) bindings[32]
                , (android.widget.ImageView) bindings[33]
                , (android.widget.ImageView) bindings[9]
                , (android.widget.LinearLayout) bindings[29]
                , (android.widget.LinearLayout) bindings[30]
                , (android.widget.LinearLayout) bindings[24]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.LinearLayout) bindings[6]
                , (android.widget.TextView) bindings[16]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.Switch) bindings[15]
                , (android.widget.LinearLayout) bindings[28]
                , (android.widget.ImageView) bindings[19]
                , (android.widget.LinearLayout) bindings[26]
                , (android.widget.Switch) bindings[12]
                , (android.widget.Switch) bindings[14]
                , (android.widget.Switch) bindings[13]
                , (android.widget.TextView) bindings[7]
                , (android.widget.TextView) bindings[25]
                , (com.prilavik.one.views.ScreenHeader) bindings[4]
                , (android.widget.TextView) bindings[18]
                , (android.widget.TextView) bindings[20]
                , (android.widget.TextView) bindings[31]
                , (android.widget.TextView) bindings[27]
                , (android.widget.TextView) bindings[10]
                , (android.widget.TextView) bindings[36]
                , (android.widget.LinearLayout) bindings[8]
        );
        // mapBindings found these views through their layout tags; clearing the tags removes those
        // markers once the views are held in fields.
        this.accountsLayout.setTag(null);
        this.chgpwdLayout.setTag(null);

        this.rootLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);


        // Stores this binding on the root view so DataBindingUtil.getBinding(root) can return it.
        setRootTag(root);
        // Sets the full-rebind bit so the first pass applies both visibilities even though no
        // setter has run.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs 0x4: the full-rebind bit already satisfies both masks in
     * executeBindings (0x5 and 0x6), so any other pending bits would add nothing.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * True from construction until the first executeBindings clears the flags, and again after
     * each setter call.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value is stored before the bit is set and the rebind requested, so the pass that clears
     * 0x2 reads it. notifyPropertyChanged informs callbacks added to this binding for
     * BR.isVisible.
     */
    @Override
    public void setIsVisible(Boolean IsVisible) {

        this.isVisible = IsVisible;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.isVisible);

        // requestRebind schedules the pass rather than running it, so several setter calls before
        // the next frame collapse into one executeBindings.
        super.requestRebind();
    }

    /**
     * Generic entry for code that binds by BR id. Any other id returns false and leaves state
     * unchanged; a non-Boolean value for BR.isVisible throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // isVisible is the only variable this layout declares.
        if (BR.isVisible == variableId) {
            setIsVisible((Boolean) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {

        // Flags are copied and zeroed under the lock, so a setter that runs during this pass sets
        // a fresh bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Integer count = this.count;
        Boolean IsVisible = this.isVisible;
        boolean countGreaterThanZero = false;
        boolean isVisibleValue = false;

        // 0x5 means count or full rebind. A null count unboxes to 0, so an unset count or a count
        // of 0 passes false to setVisible, while a count of 3 passes true.
        if ((dirtyFlags & 0x5L) != 0) {


            countGreaterThanZero = ViewDataBinding.safeUnbox(count) > 0;
        }
        // 0x6 means isVisible or full rebind; a null isVisible unboxes to false.
        if ((dirtyFlags & 0x6L) != 0) {


            isVisibleValue = ViewDataBinding.safeUnbox(IsVisible);
        }
        // Trace: after setIsVisible(true) alone the flags are 0x2. 0x2 & 0x5 is 0, so
        // accountsLayout is left as it was; 0x2 & 0x6 is nonzero, so chgpwdLayout receives true.
        if ((dirtyFlags & 0x5L) != 0) {


            ViewBindingAdapters.setVisible(this.accountsLayout, countGreaterThanZero);
        }
        if ((dirtyFlags & 0x6L) != 0) {


            ViewBindingAdapters.setVisible(this.chgpwdLayout, isVisibleValue);
        }
    }

    /**
     * Always false: with zero local fields there is no registration that could report a change.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

/*
 * Binds the backend systems screen through the data binding library: a header, a RecyclerView of
 * systems and an empty-state text whose visibility follows the isEmpty variable. setIsEmpty
 * records the value, sets a dirty bit and calls requestRebind, and the library later runs
 * executeBindings. That method copies and clears the dirty bits under the lock, then applies the
 * visibility. The constructor's invalidateAll marks a full rebind, so the first pass runs even
 * before setIsEmpty is called.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.prilavik.one.R;
import com.prilavik.one.chat.view.adapter.ViewBindingAdapters;
import com.prilavik.one.views.ScreenHeader;

/**
 * Binding of R.layout.fragment_backend_systems: the list of backend systems; the empty text
 * (binding_1) shows while isEmpty is true.
 */
public class FragmentBackendSystemsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives the views that have an ID but no binding tag their slots in the array from
     * mapBindings; slots 0 and 1 are the tagged root and empty text.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.systems_list, 3);
    }

    public final TextView systemsEmpty;
    public final ScreenHeader toolbar;
    public final RecyclerView systemsList;
    private final LinearLayout rootLayout;
    protected Boolean isEmpty;
    // 0x1: isEmpty, 0x2: full rebind
    private long mDirtyFlags = -1L;

    public FragmentBackendSystemsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentBackendSystemsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.systemsEmpty = (TextView) bindings[1];
        this.systemsEmpty.setTag(null);
        this.toolbar = (ScreenHeader) bindings[2];
        this.systemsList = (RecyclerView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentBackendSystemsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<FragmentBackendSystemsBinding>inflate(inflater, R.layout.fragment_backend_systems
                , root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces rather than ORs the flags, since a full rebind covers the isEmpty bit
            // anyway.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    public void setIsEmpty(Boolean isEmpty) {
        this.isEmpty = isEmpty;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    public Boolean getIsEmpty() {
        return isEmpty;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Boolean isEmpty = this.isEmpty;
        // Mask 0x3 runs this step after a full rebind or an isEmpty change. For example,
        // setIsEmpty(true) on clean flags leaves 0x1, and 0x1 & 0x3 is 1, so the view is updated;
        // a null isEmpty unboxes to false.
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindingAdapters.setVisible(this.systemsEmpty, ViewDataBinding.safeUnbox(isEmpty));
        }
    }
}

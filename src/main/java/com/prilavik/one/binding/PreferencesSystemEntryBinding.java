/*
 * Binds one system entry row to a SystemModel set through setSystem. The setter stores the model,
 * sets its dirty bit and requests a rebind. When the system bit or the full-rebind bit is set,
 * executeBindings takes and clears the bits and copies the model's name and status into the two
 * text views. The static inflate builds a row from the layout with the default binding component.
 */
package com.prilavik.one.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.viewmodel.SystemModel;

/**
 * Binding of R.layout.preferences_system_entry: one backend system row, its name (binding_1) and
 * status (binding_2) bound to the system variable.
 */
public class PreferencesSystemEntryBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public final TextView systemName;
    public final TextView systemStatus;
    private final LinearLayout rootLayout;
    protected SystemModel system;
    // 0x1: system, 0x2: full rebind
    private long mDirtyFlags = -1L;

    public PreferencesSystemEntryBinding(DataBindingComponent bindingComponent, View root) {
        // Three views are mapped by their binding tags; there are no includes or id-only views, so
        // both maps are null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private PreferencesSystemEntryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.systemName = (TextView) bindings[1];
        this.systemName.setTag(null);
        this.systemStatus = (TextView) bindings[2];
        this.systemStatus.setTag(null);
        setRootTag(root);
        // The full-rebind bit set here fills the row once, showing empty texts until a system is
        // given.
        invalidateAll();
    }

    public static PreferencesSystemEntryBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<PreferencesSystemEntryBinding>inflate(inflater, R.layout.preferences_system_entry
                , root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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

    public void setSystem(SystemModel system) {
        this.system = system;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    public SystemModel getSystem() {
        return system;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so the row is bound only through setSystem.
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
        SystemModel system = this.system;
        // 0x3 covers the system bit 0x1 and the full-rebind bit 0x2; a null system clears both
        // texts.
        if ((dirtyFlags & 0x3L) != 0) {
            this.systemName.setText(system != null ? system.getName() : null);
            this.systemStatus.setText(system != null ? system.getStatus() : null);
        }
    }
}

/*
 * Binds the credentials screen of one backend system: a header, a title text, username and
 * password fields and a save button. Only the title is bound. setSystem stores the SystemModel,
 * sets dirty bit 0x1 and requests a rebind, and executeBindings later formats the system's name
 * into a string resource. The input fields and the button are exposed as fields only; nothing here
 * reads or writes them.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;
import com.prilavik.one.viewmodel.SystemModel;
import com.prilavik.one.views.ScreenHeader;

/**
 * Binding of R.layout.fragment_backend_systems_credentials: the credentials form of one backend
 * system; the system's name (binding_1) is bound to the system variable.
 */
public class FragmentBackendSystemsCredentialsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives the untagged views slots 2 to 5 of the six-slot array; slot 0 is the root and slot 1
     * the system name.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.credentials_username, 3);
        sViewsWithIds.put(R.id.credentials_password, 4);
        sViewsWithIds.put(R.id.credentials_save, 5);
    }

    public final TextView systemName;
    public final ScreenHeader toolbar;
    public final EditText credentialsUsername;
    public final EditText credentialsPassword;
    public final Button credentialsSave;
    private final LinearLayout rootLayout;
    protected SystemModel system;
    // 0x1: system, 0x2: full rebind
    private long mDirtyFlags = -1L;

    public FragmentBackendSystemsCredentialsBinding(DataBindingComponent bindingComponent, View root) {
        // Six slots, one per view held in the fields below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FragmentBackendSystemsCredentialsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.systemName = (TextView) bindings[1];
        this.systemName.setTag(null);
        this.toolbar = (ScreenHeader) bindings[2];
        this.credentialsUsername = (EditText) bindings[3];
        this.credentialsPassword = (EditText) bindings[4];
        this.credentialsSave = (Button) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentBackendSystemsCredentialsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<FragmentBackendSystemsCredentialsBinding>inflate(inflater, R.layout.fragment_backend_systems_credentials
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
        // Calls the base requestRebind directly; the text changes only when the library runs
        // executeBindings, not within this call.
        super.requestRebind();
    }

    public SystemModel getSystem() {
        return system;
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
        // Copying and zeroing the flags under the lock means a setSystem arriving during the
        // update sets a fresh bit and gets its own rebind.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SystemModel system = this.system;
        if ((dirtyFlags & 0x3L) != 0) {
            // A null system clears the title; otherwise getString formats the name into the title
            // resource. Either flag bit triggers this step, e.g. 0x2 right after construction.
            this.systemName.setText(system != null ? getRoot().getContext().getString(R.string.systems_credentials_title, system.getName()) : null);
        }
    }
}

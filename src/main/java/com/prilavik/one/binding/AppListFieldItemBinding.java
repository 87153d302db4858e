/*
 * Wraps the inflated app_list_field_item row so callers reach its root LinearLayout through a
 * typed field; the binding carries no variables and its executeBindings does nothing, so a rebind
 * changes no view.
 */
package com.prilavik.one.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.prilavik.one.R;

/**
 * Binding of R.layout.app_list_field_item: one list row, which holds the row's controls. It has no
 * variables.
 */
public class AppListFieldItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;

    public final LinearLayout itemLayout;

    public AppListFieldItemBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a one-slot array with the views tagged for binding; with no includes
        // and no extra IDs, slot 0 is the root layout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private AppListFieldItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.itemLayout = (LinearLayout) bindings[0];
        // Clears the binding tag that mapBindings matched, now that the view is held in the field.
        this.itemLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static AppListFieldItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.<AppListFieldItemBinding>inflate(inflater, R.layout.app_list_field_item, root,
                attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is ever bound, so there is never pending work to report.
        return false;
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
    }
}

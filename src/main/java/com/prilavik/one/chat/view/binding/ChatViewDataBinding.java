package com.prilavik.one.chat.view.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Common part of the chat screens' hand-written bindings: the views are looked up by id once, and
 * each setter applies its value to the views at once, so there is nothing pending to execute.
 */
public abstract class ChatViewDataBinding extends ViewDataBinding {

    protected ChatViewDataBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /** VISIBLE for true, GONE for false or null. */
    protected static void setVisible(View view, Boolean visible) {
        view.setVisibility(ViewDataBinding.safeUnbox(visible) ? View.VISIBLE : View.GONE);
    }

    /** The same listener on each view. */
    protected static void setClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) view.setOnClickListener(listener);
    }
}

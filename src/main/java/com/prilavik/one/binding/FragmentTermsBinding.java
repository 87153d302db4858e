/*
 * Drives the terms screen from plain fields instead of observed data. Each setter stores its
 * value, sets the single dirty bit and requests a rebind. executeBindings then rewrites every view
 * from the current field values, so only the state the setters leave matters, not the order they
 * were called in. No layout variables or observed fields are declared, so setVariable and
 * onFieldChange return false and callers must use the typed setters.
 */
package com.prilavik.one.binding;

import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of R.layout.fragment_terms: the terms text once loaded, a loading row with its message,
 * a retry button after a failed load, and the accept and decline buttons.
 */
public class FragmentTermsBinding extends ViewDataBinding {

    public final LinearLayout rootLayout;
    public final TextView termsTextView;
    public final LinearLayout loadingLayout;
    public final TextView loadingTextView;
    public final ImageView retryButton;
    public final Button declineButton;
    public final Button acceptButton;

    private View.OnClickListener onAcceptClick;
    private View.OnClickListener onDeclineClick;
    private View.OnClickListener onRetryClick;
    private boolean isLoading;
    private String loadingText;
    private Spannable termsText;
    private boolean termsLoaded;
    private boolean loadFailed;

    private long mDirtyFlags = -1L;

    public FragmentTermsBinding(DataBindingComponent bindingComponent, View root) {
        // Seven views are mapped by tag and none by id alone, so no includes or id map are passed.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, null));
    }

    private FragmentTermsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields: nothing here registers LiveData or observables.
        super(bindingComponent, root, 0);
        this.rootLayout = (LinearLayout) bindings[0];
        this.termsTextView = (TextView) bindings[1];
        this.loadingLayout = (LinearLayout) bindings[2];
        this.loadingTextView = (TextView) bindings[3];
        this.retryButton = (ImageView) bindings[4];
        this.declineButton = (Button) bindings[5];
        this.acceptButton = (Button) bindings[6];
        this.rootLayout.setTag(null);
        this.termsTextView.setTag(null);
        this.loadingLayout.setTag(null);
        this.loadingTextView.setTag(null);
        this.retryButton.setTag(null);
        this.declineButton.setTag(null);
        this.acceptButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setOnAcceptClick(View.OnClickListener onAcceptClick) {
        this.onAcceptClick = onAcceptClick;
        markDirty();
    }

    public void setOnDeclineClick(View.OnClickListener onDeclineClick) {
        this.onDeclineClick = onDeclineClick;
        markDirty();
    }

    public void setOnRetryClick(View.OnClickListener onRetryClick) {
        this.onRetryClick = onRetryClick;
        markDirty();
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
        markDirty();
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
        markDirty();
    }

    public void setTermsText(Spannable termsText) {
        this.termsText = termsText;
        markDirty();
    }

    public void setTermsLoaded(boolean termsLoaded) {
        this.termsLoaded = termsLoaded;
        markDirty();
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
        markDirty();
    }

    private void markDirty() {
        synchronized (this) {
            // Every setter shares bit 0x1, since the pass below rewrites all views anyway.
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the -1 start value with the one bit used here, so the constructor's call
            // schedules a first full pass.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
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
        // Skips the pass when nothing was marked since the last one.
        if (dirtyFlags == 0) {
            return;
        }
        // The terms and the buttons show once loaded and while nothing is loading.
        boolean showTerms = termsLoaded && !isLoading;
        termsTextView.setText(termsText);
        termsTextView.setVisibility(showTerms ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        loadingTextView.setText(loadingText);
        // Retry shows only after a failed load and not during a new attempt: loadFailed true with
        // isLoading true hides it, and with isLoading false shows it.
        retryButton.setVisibility(loadFailed && !isLoading ? View.VISIBLE : View.GONE);
        retryButton.setOnClickListener(onRetryClick);
        acceptButton.setOnClickListener(onAcceptClick);
        // Accepting needs the terms to be visible: termsLoaded true while isLoading is true leaves
        // accept disabled and the terms hidden.
        acceptButton.setEnabled(showTerms);
        declineButton.setOnClickListener(onDeclineClick);
        // Decline depends only on isLoading, so it stays usable after a failed load while accept
        // is disabled.
        declineButton.setEnabled(!isLoading);
    }
}

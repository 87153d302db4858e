/*
 * Binds the profile screen to a ProfileViewModel and a ClickHandler presenter using dirty flags.
 * Setting either variable, or a change in any of the five observed LiveData fields, sets a bit in
 * mDirtyFlags and asks for a rebind. executeBindings then takes and clears the bits under the
 * lock, re-registers the LiveData, reads their current values and writes every text, visibility
 * and enabled state. The click listeners are re-attached only when the presenter bit or the
 * full-rebind bit is set. Most views live in the base binding and are filled from the array
 * mapBindings returns.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.main.profile.ProfileType;
import com.prilavik.one.main.profilescreen.ProfileViewModel;
import com.prilavik.one.main.view.ui.ProfileFragment.ClickHandler;

/**
 * Binding of fragment_profile: the profile's name and description, and the subscribe button
 * (shown only when the subscription may be changed, enabled while no toggle is pending, its text
 * following the subscription). The back arrow and the button call the presenter.
 */
public class FragmentProfileBinding extends ListLayoutBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that carry no binding expression to their slot in the bindings array, so
     * mapBindings also fills slots 5 to 10.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 5);
        sViewsWithIds.put(R.id.banner, 6);
        sViewsWithIds.put(R.id.profile, 7);
        sViewsWithIds.put(R.id.refresh, 8);
        sViewsWithIds.put(R.id.card_stream, 9);
        sViewsWithIds.put(R.id.no_items_view, 10);
    }

    private final android.widget.LinearLayout rootLayout;
    private final android.widget.ImageView backArrow;
    // 0x1 name, 0x2 description, 0x4 actionEnabled, 0x8 subscribed, 0x10 mandatory,
    // 0x20 presenter, 0x40 viewModel, 0x80 full rebind
    private long mDirtyFlags = -1L;

    /**
     * 11 is the size of the bindings array: slots 0 to 4 are the tagged views bound here and 5 to
     * 10 the id-only views listed above.
     */
    public FragmentProfileBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    /**
     * Passes 5 as the number of observed fields and hands the mapped views to the base binding in
     * its parameter order; two of those slots get null.
     */
    private FragmentProfileBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 observed LiveData fields: name, description, actionEnabled, subscribed, mandatory.
        super(bindingComponent, root, 5
                , (com.google.android.material.appbar.AppBarLayout) bindings[5]
                , (android.widget.ImageView) bindings[6]
                , null
                , (androidx.recyclerview.widget.RecyclerView) bindings[9]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[3]
                , (android.widget.ImageView) bindings[7]
                , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[8]
                , null
                , (android.widget.Button) bindings[4]
                , (android.widget.TextView) bindings[10]
        );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clearing the tag removes the binding_N marker mapBindings used to find the view, leaving
        // the tag free.
        this.rootLayout.setTag(null);
        this.backArrow = (android.widget.ImageView) bindings[1];
        this.backArrow.setTag(null);
        this.titleText.setTag(null);
        this.subtitleText.setTag(null);
        this.actionButton.setTag(null);

        setRootTag(root);
        // Runs last so that every view field is assigned before the first full rebind is
        // scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the -1 start value with the single full-rebind bit; executeBindings writes
            // every view on each pass, and this bit also makes it re-attach the click listeners.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel == variableId) {
            setViewModel((ProfileViewModel) variable);
            return true;
        } else if (BR.presenter == variableId) {
            setPresenter((ClickHandler) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setPresenter(ClickHandler presenter) {
        this.presenter = presenter;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.presenter);
        // The presenter bit 0x20 is what lets the next pass re-attach the listeners; without it a
        // new presenter would not reach the back arrow or the button.
        super.requestRebind();
    }

    @Override
    public void setViewModel(ProfileViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Ids 0 to 4 are the registrations made in executeBindings; for example, a change to
        // subscribed (id 3) sets 1 << 3 = 0x8.
        if (localFieldId < 0 || localFieldId > 4) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taking and zeroing the flags in one locked step means a change that arrives during
            // this pass sets a fresh bit and leads to another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        final ProfileViewModel viewModel = this.viewModel;
        final ClickHandler presenter = this.presenter;
        String name = null;
        String description = null;
        boolean actionEnabled = false;
        boolean subscribed = false;
        boolean mayChange = false;

        // With no view model every view falls back to the defaults above: empty title, hidden
        // subtitle, and a disabled, hidden button with the subscribe text.
        if (viewModel != null) {
            LiveData<String> nameLive = viewModel.getName();
            LiveData<String> descriptionLive = viewModel.getDescription();
            LiveData<Boolean> actionEnabledLive = viewModel.getActionEnabled();
            LiveData<Boolean> subscribedLive = viewModel.getSubscribed();
            LiveData<Boolean> mandatoryLive = viewModel.getMandatory();
            // Registering on each pass keeps the observers on the LiveData objects the view model
            // currently returns; the index given here is the localFieldId later passed to
            // onFieldChange.
            updateLiveDataRegistration(0, nameLive);
            updateLiveDataRegistration(1, descriptionLive);
            updateLiveDataRegistration(2, actionEnabledLive);
            updateLiveDataRegistration(3, subscribedLive);
            updateLiveDataRegistration(4, mandatoryLive);
            name = nameLive.getValue();
            description = descriptionLive.getValue();
            // safeUnbox turns a null value into false, so the button stays disabled and reads as
            // unsubscribed until the LiveData holds a value.
            actionEnabled = ViewDataBinding.safeUnbox(actionEnabledLive.getValue());
            subscribed = ViewDataBinding.safeUnbox(subscribedLive.getValue());
            // Only a loaded channel that does not force the subscription lets the user change it.
            mayChange = viewModel.getType() == ProfileType.CHANNEL && Boolean.FALSE.equals(mandatoryLive.getValue());
        }

        this.titleText.setText(name);
        this.subtitleText.setText(description);
        // An empty description hides the subtitle just as a null one does: "" gives GONE, while
        // "News" gives VISIBLE.
        this.subtitleText.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        this.actionButton.setEnabled(actionEnabled);
        this.actionButton.setVisibility(mayChange ? View.VISIBLE : View.GONE);
        // The text follows subscribed: true shows profile_subscribed, while false or no value
        // shows profile_subscribe.
        this.actionButton.setText(subscribed ? R.string.profile_subscribed : R.string.profile_subscribe);

        // 0xA0 is the presenter bit 0x20 plus the full-rebind bit 0x80, so a LiveData change alone
        // leaves the listeners as they are.
        if ((dirtyFlags & 0xA0L) != 0) {
            if (presenter != null) {
                this.backArrow.setOnClickListener(presenter::onBackClick);
                this.actionButton.setOnClickListener(presenter::onActionClick);
            } else {
                // Without a presenter both listeners are removed, so clicks on the back arrow and
                // the button do nothing.
                this.backArrow.setOnClickListener(null);
                this.actionButton.setOnClickListener(null);
            }
        }
    }
}

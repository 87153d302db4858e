/*
 * Binds the search screen to a SearchViewModel through three observed LiveData booleans. Setting
 * the view model, or any change of those LiveData, sets a dirty bit and requests a rebind.
 * executeBindings clears the bits, re-registers the three LiveData, reads their values and writes
 * the search button, the progress bar and the two alternating result areas. Each pass writes all
 * four of those views whatever bits were set. The query field and the two inner result views are
 * exposed as fields but not bound here.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.prilavik.one.BR;
import com.prilavik.one.R;
import com.prilavik.one.search.SearchViewModel;

/**
 * Binding of fragment_search: the search button is enabled while a search may start, the progress
 * shows while one runs, and the channel list (while typing) and the card results (after a search)
 * take turns.
 */
public class FragmentSearchBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // The results list and no-results text have ids but no binding expression, so mapBindings
        // finds them through this map as slots 6 and 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.search_results, 6);
        sViewsWithIds.put(R.id.search_no_results, 7);
    }

    public final android.widget.EditText queryText;
    public final android.widget.ImageButton searchButton;
    public final android.widget.ProgressBar progress;
    public final androidx.recyclerview.widget.RecyclerView channelList;
    public final android.widget.FrameLayout resultsContainer;
    public final androidx.recyclerview.widget.RecyclerView resultsList;
    public final android.widget.TextView noResultsText;
    private final android.widget.LinearLayout rootLayout;
    protected SearchViewModel viewModel;
    // 0x1 canSearch, 0x2 searchActive, 0x4 searchActiveState, 0x8 viewModel, 0x10 full rebind
    private long mDirtyFlags = -1L;

    public FragmentSearchBinding(DataBindingComponent bindingComponent, View root) {
        // 8 is the size of the bindings array: slots 0 to 5 are the tagged views, and 6 and 7 are
        // the id-only ones.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private FragmentSearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 observed LiveData fields: canSearch, searchActive, searchActiveState.
        super(bindingComponent, root, 3);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Clearing the tag removes the binding_N marker mapBindings matched on.
        this.rootLayout.setTag(null);
        this.queryText = (android.widget.EditText) bindings[1];
        this.queryText.setTag(null);
        this.searchButton = (android.widget.ImageButton) bindings[2];
        this.searchButton.setTag(null);
        this.progress = (android.widget.ProgressBar) bindings[3];
        this.progress.setTag(null);
        this.channelList = (androidx.recyclerview.widget.RecyclerView) bindings[4];
        this.channelList.setTag(null);
        this.resultsContainer = (android.widget.FrameLayout) bindings[5];
        this.resultsContainer.setTag(null);
        this.resultsList = (androidx.recyclerview.widget.RecyclerView) bindings[6];
        this.noResultsText = (android.widget.TextView) bindings[7];

        setRootTag(root);
        // Sets the full-rebind bit, so the views get their first values on the next rebind even
        // before a view model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x10L;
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
        // viewModel is the only variable this layout declares.
        if (BR.viewModel == variableId) {
            setViewModel((SearchViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(SearchViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // 0x8 is the view-model bit; executeBindings tests no single bit, so any set bit leads
            // to a full rewrite.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    public SearchViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Ids 0 to 2 match the registrations in executeBindings; for example, a searchActive
        // change (id 1) sets 0x2.
        if (localFieldId < 0 || localFieldId > 2) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flags are only cleared, since every view below is rewritten on each pass.
            mDirtyFlags = 0;
        }
        final SearchViewModel viewModel = this.viewModel;
        boolean canSearch = false;
        boolean searching = false;
        // typing starts true, so with no view model the channel list shows and the results area
        // stays hidden; canSearch and searching start false, leaving the button disabled and the
        // progress hidden.
        boolean typing = true;

        if (viewModel != null) {
            LiveData<Boolean> canSearchLive = viewModel.getCanSearch();
            LiveData<Boolean> searchActiveLive = viewModel.getSearchActive();
            LiveData<Boolean> searchActiveStateLive = viewModel.getSearchActiveState();
            updateLiveDataRegistration(0, canSearchLive);
            updateLiveDataRegistration(1, searchActiveLive);
            updateLiveDataRegistration(2, searchActiveStateLive);
            // safeUnbox maps a null LiveData value to false; for searchActiveState that switches
            // to the results area, unlike the default used when there is no view model.
            canSearch = ViewDataBinding.safeUnbox(canSearchLive.getValue());
            searching = ViewDataBinding.safeUnbox(searchActiveLive.getValue());
            typing = ViewDataBinding.safeUnbox(searchActiveStateLive.getValue());
        }

        this.searchButton.setEnabled(canSearch);
        this.progress.setVisibility(searching ? View.VISIBLE : View.GONE);
        // The channel list and the results container are always opposite: typing true gives the
        // channel list VISIBLE and the results GONE, and false gives the reverse.
        this.channelList.setVisibility(typing ? View.VISIBLE : View.GONE);
        this.resultsContainer.setVisibility(typing ? View.GONE : View.VISIBLE);
    }
}

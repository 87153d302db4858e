/*
 * Declares the binding for a profile list screen: final references to its app bar, two images,
 * title texts, a RecyclerView inside a SwipeRefreshLayout, an action button and an empty-list
 * text. It also holds two variables, a ClickHandler presenter and a ProfileViewModel. A concrete
 * subclass supplies the setters, and the getters here return the protected fields.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.main.profilescreen.ProfileViewModel;
import com.prilavik.one.main.view.ui.ProfileFragment.ClickHandler;

public abstract class ListLayoutBaseBinding extends ViewDataBinding
{
    public final AppBarLayout appBar;
    public final ImageView backgroundImage;
    public final Barrier barrier;
    public final RecyclerView recyclerView;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView iconImage;
    public final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * presenter handles the clicks, viewModel holds the profile. The setters below take the same
     * types.
     */
    protected ClickHandler presenter;
    protected ProfileViewModel viewModel;
    public final Space spacer;
    public final Button actionButton;
    public final TextView emptyText;

    /**
     * Views arrive by position, and many parameter names do not match the fields they fill. For
     * example, headerUserInfo becomes recyclerView, profileFrameLayout becomes swipeRefreshLayout
     * and refreshButton becomes actionButton. The subclass's argument order is therefore the only
     * thing tying each view to its field.
     */
    protected ListLayoutBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , AppBarLayout appBarLayout, ImageView headerImage, Barrier headerButton
            , RecyclerView headerUserInfo, TextView title, TextView profileBackArrow
            , ImageView prefsButton, SwipeRefreshLayout profileFrameLayout, Space toolBarImage
            , Button refreshButton, TextView tvEmptyList)
    {
        super(bindingComponent, root, localFieldCount);
        this.appBar = appBarLayout;
        this.backgroundImage = headerImage;
        this.barrier = headerButton;
        this.recyclerView = headerUserInfo;
        this.titleText = title;
        this.subtitleText = profileBackArrow;
        this.iconImage = prefsButton;
        this.swipeRefreshLayout = profileFrameLayout;
        this.spacer = toolBarImage;
        this.actionButton = refreshButton;
        this.emptyText = tvEmptyList;
    }

    public abstract void setPresenter(ClickHandler presenter);

    /**
     * Returns the protected field as it is; it stays null until a subclass assigns it.
     */
    public ClickHandler getPresenter() {
        return presenter;
    }

    public abstract void setViewModel(ProfileViewModel viewModel);

    /**
     * Same as getPresenter: null until a subclass assigns viewModel.
     */
    public ProfileViewModel getViewModel() {
        return viewModel;
    }
}

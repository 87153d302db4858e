/*
 * Declares the shared view fields of the PIN screen binding and the view-model slot that a
 * concrete subclass fills. The constructor only stores the views it is given. setViewModel is left
 * abstract, so each subclass supplies how a new view model is stored and applied.
 */
package com.prilavik.one.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.prilavik.one.auth.view.ui.PinEditText;
import com.prilavik.one.auth.viewmodel.PinViewModel;
import com.prilavik.one.views.ScreenHeader;

/**
 * Abstract holder for the views of R.layout.fragment_pin_register. PinLockActivityBinding supplies
 * the views and binds the four digits to the view model.
 */
public abstract class PinLockActivityBaseBinding extends ViewDataBinding {
    public final AppBarLayout appbar;
    public final ConstraintLayout container;
    public final PinEditText digit1Input;
    public final ImageView fourDigitCheck;
    public final PinEditText digit4Input;
    public final ImageView pinLockIcon;
    public final TextView pinLockInfo;
    public final PinEditText digit2Input;
    public final PinEditText digit3Input;
    public final ScreenHeader toolbar;

    /**
     * Written by the subclass's setViewModel and returned by getViewModel; null until a view model
     * is set.
     */
    protected PinViewModel viewModel;

    protected PinLockActivityBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , AppBarLayout appbar, ConstraintLayout container, PinEditText digit1Input
            , ImageView fourDigitCheck, PinEditText digit4Input, ImageView pinLockIcon
            , TextView pinLockInfo, PinEditText digit2Input, PinEditText digit3Input
            , ScreenHeader toolbar) {
        // localFieldCount tells the data binding base class how many observed fields the subclass
        // will register.
        super(bindingComponent, root, localFieldCount);
        this.appbar = appbar;
        this.container = container;
        this.digit1Input = digit1Input;
        this.fourDigitCheck = fourDigitCheck;
        this.digit4Input = digit4Input;
        this.pinLockIcon = pinLockIcon;
        this.pinLockInfo = pinLockInfo;
        this.digit2Input = digit2Input;
        this.digit3Input = digit3Input;
        this.toolbar = toolbar;
    }

    public PinViewModel getViewModel() {
        return viewModel;
    }

    public abstract void setViewModel(PinViewModel viewModel);
}

/*
 * Two-way binds four PinEditText inputs to the four MutableLiveData<String> digits of a
 * PinViewModel. From model to view, executeBindings registers each LiveData in a local-field slot,
 * reads its value and writes it into the matching input. A later value change reaches
 * onFieldChange, sets that digit's dirty bit and triggers a pass that touches only that input.
 * From view to model, four InverseBindingListener instances, attached as text watchers on
 * full-rebind passes, copy each input's text back into its LiveData. All of these paths share
 * mDirtyFlags, guarded by the instance lock, and read the view model fresh from the viewModel
 * field.
 */
package com.prilavik.one.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.prilavik.one.auth.viewmodel.PinViewModel;
import com.prilavik.one.BR;
import com.prilavik.one.R;

public class PinLockActivityBinding extends PinLockActivityBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Values are slots in the mapBindings array; slot 0 is the root LinearLayout and slots 1-4
        // are the four tagged pin inputs.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.container, 7);
        sViewsWithIds.put(com.prilavik.one.R.id.pin_lock_icon, 8);
        sViewsWithIds.put(com.prilavik.one.R.id.pin_lock_info, 9);
        sViewsWithIds.put(R.id.four_digit_check, 10);
    }
    /**
     * Root view, held so its binding tag can be cleared.
     */
    private final LinearLayout rootLayout;
    // two-way bindings: write the typed text back into the matching digit LiveData
    private InverseBindingListener firstFieldListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String firstFieldTextValue = TextViewBindingAdapter.getTextString(digit1Input);
            // pinViewModel.digit1 != null
            boolean pinViewModelJavaLangObjectNull = false;
            // pinViewModel.digit1
            androidx.lifecycle.MutableLiveData<String> pinViewModelDigit1 = null;
            // pinViewModel != null
            boolean pinViewModelJavaLangObjectNull1 = false;
            PinViewModel pinViewModel = viewModel;

            pinViewModelJavaLangObjectNull1 = (pinViewModel) != (null);
            if (pinViewModelJavaLangObjectNull1) {


                pinViewModelDigit1 = pinViewModel.getDigit1();

                pinViewModelJavaLangObjectNull = (pinViewModelDigit1) != (null);
                if (pinViewModelJavaLangObjectNull) {




                    // Writing the LiveData notifies its registered slot, which sets that digit's
                    // dirty bit and schedules a pass that writes the same text back.
                    pinViewModelDigit1.setValue(firstFieldTextValue);
                }
            }
        }
    };
    /**
     * Copies digit4Input into getDigit4(); the listener names follow the order in which they are
     * installed, not the digit numbers.
     */
    private InverseBindingListener secondFieldListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String secondFieldTextValue = TextViewBindingAdapter.getTextString(digit4Input);
            // pinViewModel.digit4 != null
            boolean pinViewModelJavaLangObjectNull = false;
            // pinViewModel.digit4
            androidx.lifecycle.MutableLiveData<String> pinViewModelDigit4 = null;
            // pinViewModel != null
            boolean pinViewModelJavaLangObjectNull1 = false;
            PinViewModel pinViewModel = viewModel;

            pinViewModelJavaLangObjectNull1 = (pinViewModel) != (null);
            if (pinViewModelJavaLangObjectNull1) {


                pinViewModelDigit4 = pinViewModel.getDigit4();

                pinViewModelJavaLangObjectNull = (pinViewModelDigit4) != (null);
                if (pinViewModelJavaLangObjectNull) {




                    pinViewModelDigit4.setValue(secondFieldTextValue);
                }
            }
        }
    };
    /**
     * Copies digit2Input into getDigit2().
     */
    private InverseBindingListener thirdFieldListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String thirdFieldTextValue = TextViewBindingAdapter.getTextString(digit2Input);
            // pinViewModel.digit2 != null
            boolean pinViewModelJavaLangObjectNull = false;
            // pinViewModel != null
            boolean pinViewModelJavaLangObjectNull1 = false;
            PinViewModel pinViewModel = viewModel;
            // pinViewModel.digit2
            androidx.lifecycle.MutableLiveData<String> pinViewModelDigit2 = null;

            pinViewModelJavaLangObjectNull1 = (pinViewModel) != (null);
            if (pinViewModelJavaLangObjectNull1) {


                pinViewModelDigit2 = pinViewModel.getDigit2();

                pinViewModelJavaLangObjectNull = (pinViewModelDigit2) != (null);
                if (pinViewModelJavaLangObjectNull) {




                    pinViewModelDigit2.setValue(thirdFieldTextValue);
                }
            }
        }
    };
    /**
     * Copies digit3Input into getDigit3().
     */
    private InverseBindingListener fourthFieldListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            String fourthFieldTextValue = TextViewBindingAdapter.getTextString(digit3Input);
            // pinViewModel.digit3 != null
            boolean pinViewModelJavaLangObjectNull = false;
            // pinViewModel.digit3
            androidx.lifecycle.MutableLiveData<String> pinViewModelDigit3 = null;
            // pinViewModel != null
            boolean pinViewModelJavaLangObjectNull1 = false;
            PinViewModel pinViewModel = viewModel;

            pinViewModelJavaLangObjectNull1 = (pinViewModel) != (null);
            if (pinViewModelJavaLangObjectNull1) {


                pinViewModelDigit3 = pinViewModel.getDigit3();

                pinViewModelJavaLangObjectNull = (pinViewModelDigit3) != (null);
                if (pinViewModelJavaLangObjectNull) {




                    pinViewModelDigit3.setValue(fourthFieldTextValue);
                }
            }
        }
    };
    // bits 0x1-0x8: digit LiveData fields, 0x10: view model, 0x20: full rebind
    private long mDirtyFlags = -1L;

    /**
     * 11 slots: the root, the four pin inputs and the six ids from sViewsWithIds.
     */
    public PinLockActivityBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private PinLockActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 4 is the number of LiveData registration slots (ids 0-3) used by
        // updateLiveDataRegistration and onFieldChange. The casts go by slot index, so changing
        // sViewsWithIds requires matching edits here.
        super(bindingComponent, root, 4
                , (com.google.android.material.appbar.AppBarLayout) bindings[5]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
                , (com.prilavik.one.auth.view.ui.PinEditText) bindings[1]
                , (android.widget.ImageView) bindings[10]
                , (com.prilavik.one.auth.view.ui.PinEditText) bindings[4]
                , (android.widget.ImageView) bindings[8]
                , (android.widget.TextView) bindings[9]
                , (com.prilavik.one.auth.view.ui.PinEditText) bindings[2]
                , (com.prilavik.one.auth.view.ui.PinEditText) bindings[3]
                , (com.prilavik.one.views.ScreenHeader) bindings[6]
        );
        // mapBindings found these views through their layout tags; clearing the tags removes those
        // markers once the views are held in fields.
        this.digit1Input.setTag(null);
        this.digit4Input.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.digit2Input.setTag(null);
        this.digit3Input.setTag(null);
        setRootTag(root);
        // The full-rebind bit 0x20 makes the first pass install the four text watchers and read
        // all four digits.
        invalidateAll();
    }

    /**
     * Assigning 0x20 can drop the other bits because 0x20 is part of every digit mask (0x31, 0x32,
     * 0x34, 0x38).
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x20L;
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

    /**
     * Bit 0x10 is in every digit mask, so replacing the view model, even with null, re-reads and
     * re-registers all four digits on the next pass. The listeners need no change because they
     * read viewModel at the moment text changes.
     */
    @Override
    public void setViewModel(PinViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Returns false for any other id; a value for BR.viewModel that is not a PinViewModel throws
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // viewModel is the only variable this layout declares.
        if (BR.viewModel == variableId) {
            setViewModel((PinViewModel) variable);
            return true;
        }
        return false;
    }

    /**
     * localFieldId is the slot given to updateLiveDataRegistration: 0 is digit3, 1 is digit4, 2 is
     * digit2 and 3 is digit1, regardless of the helper names. Returning true makes ViewDataBinding
     * request a rebind; unknown slots return false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0: {
                return onFirstFieldChanged((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
            }
            case 1: {
                return onSecondFieldChanged((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
            }
            case 2: {
                return onThirdFieldChanged((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
            }
            case 3: {
                return onFourthFieldChanged((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
            }
        }
        return false;
    }

    /**
     * fieldId 0 is the id used for a LiveData value change, and this sets 0x1, the digit3 bit. For
     * example, setting digit3 to 7 leaves the flags at 0x1, so only the 0x31 blocks run and only
     * digit3Input is rewritten.
     */
    private boolean onFirstFieldChanged(androidx.lifecycle.MutableLiveData<String> firstField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets 0x2, the digit4 bit.
     */
    private boolean onSecondFieldChanged(androidx.lifecycle.MutableLiveData<String> secondField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets 0x4, the digit2 bit.
     */
    private boolean onThirdFieldChanged(androidx.lifecycle.MutableLiveData<String> thirdField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets 0x8, the digit1 bit.
     */
    private boolean onFourthFieldChanged(androidx.lifecycle.MutableLiveData<String> fourthField, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Bits are taken and zeroed under the lock, so a change that arrives during this pass sets
        // a new bit and schedules another pass.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With a null viewModel all four LiveData and strings stay null, so each selected block
        // unregisters its slot and writes null text.
        PinViewModel presenter = viewModel;
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // presenter.digit3
        androidx.lifecycle.MutableLiveData<String> presenterDigit3 = null;
        // presenter.digit1
        androidx.lifecycle.MutableLiveData<String> presenterDigit1 = null;
        // presenter.digit2
        androidx.lifecycle.MutableLiveData<String> presenterDigit2 = null;
        // presenter.digit4
        androidx.lifecycle.MutableLiveData<String> presenterDigit4 = null;
        String presenterDigit1Get = null;
        String presenterDigit2Get = null;
        String presenterDigit3Get = null;
        String presenterDigit4Get = null;

        // 0x3f covers every bit, so this guard skips the reads only when nothing is dirty.
        if ((dirtyFlags & 0x3fL) != 0) {


            presenterJavaLangObjectNull = (presenter) != (null);

            // Each block's mask is its own bit plus 0x10 (view model) and 0x20 (full rebind).
            // updateLiveDataRegistration observes the new LiveData in the slot and drops the
            // previous one; given null, it only drops it.
            if (((dirtyFlags & 0x31L) != 0)) {
                if (presenterJavaLangObjectNull) {
                    presenterDigit3 = presenter.getDigit3();
                }
                updateLiveDataRegistration(0, presenterDigit3);

                if (presenterDigit3 != null) {
                    presenterDigit3Get = presenterDigit3.getValue();
                }
            }
            if (((dirtyFlags & 0x32L) != 0)) {
                if (presenterJavaLangObjectNull) {
                    presenterDigit4 = presenter.getDigit4();
                }
                updateLiveDataRegistration(1, presenterDigit4);

                if (presenterDigit4 != null) {
                    presenterDigit4Get = presenterDigit4.getValue();
                }
            }
            if (((dirtyFlags & 0x34L) != 0)) {
                if (presenterJavaLangObjectNull) {
                    presenterDigit2 = presenter.getDigit2();
                }
                updateLiveDataRegistration(2, presenterDigit2);

                if (presenterDigit2 != null) {
                    presenterDigit2Get = presenterDigit2.getValue();
                }
            }
            if (((dirtyFlags & 0x38L) != 0)) {
                if (presenterJavaLangObjectNull) {
                    presenterDigit1 = presenter.getDigit1();
                }
                updateLiveDataRegistration(3, presenterDigit1);

                if (presenterDigit1 != null) {
                    presenterDigit1Get = presenterDigit1.getValue();
                }
            }
        }
        if (((dirtyFlags & 0x38L) != 0)) {

            // setText does nothing when the new text equals what the view already shows, so the
            // pass triggered by typing ends here instead of resetting the input.
            TextViewBindingAdapter.setText(this.digit1Input, presenterDigit1Get);
        }
        // Watchers are installed only on full rebinds; setTextWatcher replaces the watcher from an
        // earlier call on the same view rather than adding a second one.
        if (((dirtyFlags & 0x20L) != 0)) {

            TextViewBindingAdapter.setTextWatcher(this.digit1Input, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null
                    , (TextViewBindingAdapter.AfterTextChanged) null, firstFieldListener);
            TextViewBindingAdapter.setTextWatcher(this.digit4Input, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null
                    , (TextViewBindingAdapter.AfterTextChanged) null, secondFieldListener);
            TextViewBindingAdapter.setTextWatcher(this.digit2Input, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null
                    , (TextViewBindingAdapter.AfterTextChanged) null, thirdFieldListener);
            TextViewBindingAdapter.setTextWatcher(this.digit3Input, (TextViewBindingAdapter.BeforeTextChanged) null, (TextViewBindingAdapter.OnTextChanged) null
                    , (TextViewBindingAdapter.AfterTextChanged) null, fourthFieldListener);
        }
        // Each write block uses the same mask as its read block above, so an input is only set
        // from a string read in this same pass.
        if (((dirtyFlags & 0x32L) != 0)) {

            TextViewBindingAdapter.setText(this.digit4Input, presenterDigit4Get);
        }
        if (((dirtyFlags & 0x34L) != 0)) {

            TextViewBindingAdapter.setText(this.digit2Input, presenterDigit2Get);
        }
        if (((dirtyFlags & 0x31L) != 0)) {

            TextViewBindingAdapter.setText(this.digit3Input, presenterDigit3Get);
        }
    }
}

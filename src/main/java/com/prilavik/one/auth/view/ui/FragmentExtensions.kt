package com.prilavik.one.auth.view.ui

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Fragment.requireView() of later androidx releases, which fragment 1.0.0 lacks: the fragment's
 * view, or an IllegalStateException before it is created or after it is destroyed.
 */
internal fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

package com.prilavik.one.main.view.ui

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Fragment 1.0 has no requireView(): the fragment's view, which must exist.
 */
internal fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

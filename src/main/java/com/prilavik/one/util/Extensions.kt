package com.prilavik.one.util

import android.view.LayoutInflater
import android.view.View

/** True for a non-null, non-blank string. */
fun String?.isValid(): Boolean = this != null && this.isNotBlank()

/** Extension form of [UiUtils.wrapWithDropShadow]. */
fun View.wrapWithDropShadow(inflater: LayoutInflater): View = UiUtils.wrapWithDropShadow(this, inflater)

package com.prilavik.one.common.viewmodels

import androidx.lifecycle.ViewModel

/**
 * Scoped to MainActivity, shared by its stream fragments.
 */
class SessionViewModel : ViewModel()

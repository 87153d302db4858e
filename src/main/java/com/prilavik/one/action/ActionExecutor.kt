/*
 * Defines a suspending runner for possibly null actions, plus a separate release step.
 */
package com.prilavik.one.action

import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.Action

interface ActionExecutor {
    suspend fun executeAction(action: Action<*>?, viewModel: ViewModel? = null): Boolean
    fun release()
}

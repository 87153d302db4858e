/*
 * Packages a card-method run as a no-argument callback, so it can be handed to code that expects a
 * plain function and started later simply by calling it.
 */
package com.prilavik.one.action

import android.content.Context
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.viewmodel.ServiceCall
import com.prilavik.one.viewmodel.ViewModel
import kotlinx.coroutines.experimental.launch
import kotlin.coroutines.experimental.Continuation

/**
 * Runs the card method in a new coroutine and resumes the waiting continuation with its result.
 */
internal class ConnectAndRunAction(private val continuation: Continuation<Any?>,
                                   private val executor: ActionRunner,
                                   private val context: Context,
                                   private val serviceCall: ServiceCall,
                                   private val viewModel: ViewModel,
                                   private val response: ApiResponse<*>) : () -> Unit {

    override fun invoke() { launchCoroutine() }

    fun launchCoroutine() {
        // The waiting continuation is resumed inside the new coroutine, only after
        // invokeCardMethod returns, and receives its return value.
        launch { continuation.resume(executor.invokeCardMethod(context, serviceCall, viewModel)) }
    }
}

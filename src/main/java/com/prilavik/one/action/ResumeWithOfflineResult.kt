/*
 * Packages an already obtained response as a no-argument callback that, when called, hands that
 * same response to the captured continuation and runs no other work.
 */
package com.prilavik.one.action

import android.content.Context
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.viewmodel.ServiceCall
import com.prilavik.one.viewmodel.ViewModel
import kotlin.coroutines.experimental.Continuation

/**
 * Resumes the waiting continuation with the given response.
 *
 */
internal class ResumeWithOfflineResult(private val continuation: Continuation<Any?>,
                                       private val executor: ActionExecutor,
                                       private val context: Context,
                                       private val serviceCall: ServiceCall,
                                       private val viewModel: ViewModel,
                                       private val response: ApiResponse<*>) : () -> Unit {

    /**
     * invoke only forwards, so calling the object and calling resumeWithResult both resume the
     * continuation with the stored response.
     */
    override fun invoke() { resumeWithResult() }

    fun resumeWithResult() { continuation.resume(response) }
}

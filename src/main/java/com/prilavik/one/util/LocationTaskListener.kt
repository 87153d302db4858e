package com.prilavik.one.util

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.experimental.Continuation

class LocationTaskListener(private val continuation: Continuation<Location?>) : OnCompleteListener<Location> {
    override fun onComplete(task: Task<Location>) {
        // The result is null when the device has no cached location or the task failed.
        continuation.resume(if (task.isSuccessful) task.result else null)
    }
}

package com.prilavik.one.auth.startup

import com.prilavik.one.util.LockState

/**
 * Callback interface called when the status for the security token is retrieved.
 */
interface TokenStatusCallback {
    /**
     * Called with the recomputed state after a recheck or refresh attempt.
     */
    fun onStatus(status: LockState)
}

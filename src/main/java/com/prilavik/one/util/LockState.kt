package com.prilavik.one.util

/**
 * State of the security token: Valid, Locked (content-access window passed), Expired, or Empty (none).
 */
enum class LockState {
    Valid,
    Locked,
    Expired,
    Empty
}

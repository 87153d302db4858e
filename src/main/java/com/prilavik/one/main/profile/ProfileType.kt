package com.prilavik.one.main.profile

/**
 * Enum for profile types.
 */
enum class ProfileType {
    /**
     * Selects which kind of profile the repository and card source load.
     */
    USER, CHANNEL
}

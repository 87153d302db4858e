package com.prilavik.one.main.profile

/**
 * Base of the channel and user profiles.
 */
abstract class Profile(
    open val id: Long,
    open val name: String,
    open val description: String?,
    open val image: String?
)

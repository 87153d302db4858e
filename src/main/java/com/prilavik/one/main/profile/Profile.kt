package com.prilavik.one.main.profile

/**
 * Sealed, so a when over a profile can cover every subclass.
 */
sealed class Profile(
    open val id: Long,
    open val name: String,
    open val description: String?,
    open val image: String?
)

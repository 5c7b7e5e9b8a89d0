package de.zalverex.here.data

/**
 * A signed in account.
 */
data class Account(
    val userId: String,
    val guest: Boolean,
    val email: String?,
)

package de.zalverex.here.data

import java.time.Instant

/**
 * One line of a conversation.
 */
data class Message(
    val id: String,
    val body: String,
    val createdAt: Instant,
    val own: Boolean,
    val reportKey: String? = null,
    val deleted: Boolean = false,
)

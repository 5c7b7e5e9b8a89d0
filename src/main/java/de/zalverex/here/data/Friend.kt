package de.zalverex.here.data

/**
 * A contact. [id] identifies the connection, [userId] the person.
 */
data class Friend(
    val id: String,
    val userId: String,
    val name: String,
    val status: String,
    val incoming: Boolean,
    val unread: Int,
    val avatar: String?,
)

/*
 * Holds session tokens, expiry in epoch seconds and account, and converts them to and from JSON
 * using the same field names both ways.
 */
package de.zalverex.here.data

import java.util.UUID

import org.json.JSONObject

internal data class Session(val access: String, val refresh: String, val expires: Long, val account: Account) {
    fun encode() = json(
        "access_token" to access,
        "refresh_token" to refresh,
        "expires_at" to expires,
        "user" to json("id" to account.userId, "is_anonymous" to account.guest, "email" to account.email),
    )
    companion object {
        // The user id must parse as a UUID or decoding throws; without is_anonymous, the account
        // counts as a guest exactly when the email text is null.
        fun decode(o: JSONObject) = o.getJSONObject("user").let { user ->
            Session(
                o.getString("access_token"),
                o.getString("refresh_token"),
                // Without an absolute expiry, derive one from the relative lifetime in seconds
                o.optLong("expires_at", System.currentTimeMillis() / 1000 + o.optLong("expires_in", 3600)),
                Account(
                    UUID.fromString(user.getString("id")).toString(),
                    user.optBoolean("is_anonymous", text(user, "email") == null),
                    text(user, "email"),
                ),
            )
        }
    }
}

/*
 * Holds an account's public keys as strings, plus a hex SHA-256 fingerprint over both keys. parse
 * builds an instance from JSON and canonicalizes the user id.
 */
package de.zalverex.here.crypto

import org.json.JSONObject

data class ChatKeys(val userId: String, val encryption: String, val signing: String) {
    /** Menschlich vergleichbarer Fingerabdruck beider langlebiger Public Keys. */
    val fingerprint: String get() =
        sha256("$encryption\n$signing".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * getString throws JSONException when a field is missing.
         */
        fun parse(o: JSONObject) = ChatKeys(
            userId = canonical(o.getString("user_id")),
            encryption = o.getString("encryption_key"),
            signing = o.getString("signing_key")
        )
    }
}

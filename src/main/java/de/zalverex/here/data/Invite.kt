package de.zalverex.here.data

import java.net.URI

/**
 * What an invite link carries: a kind and a hexadecimal code, written as
 * `https://<host>/?kind=CODE` or as `here://kind/CODE`.
 */
data class Invite(val kind: String, val code: String) {

    val url: String get() = "https://links.example/?$kind=$code"

    companion object {
        /**
         * Accepts both forms, and checks the kind as well as the length and alphabet
         * of the code. Anything malformed gives null.
         */
        fun parse(input: String): Invite? = runCatching {
            val uri = URI(input.trim())
            // Credentials, an explicit port or a fragment make the link invalid in either form.
            if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
            val kind: String
            val code: String
            when {
                uri.scheme.equals("here", ignoreCase = true) && uri.query == null -> {
                    kind = uri.host?.lowercase() ?: return null
                    // The path must be one slash followed only by hex digits, so nested paths
                    // fail.
                    if (!uri.path.matches(Regex("/[A-Fa-f0-9]+"))) return null
                    code = uri.path.drop(1).uppercase()
                }
                uri.scheme.equals("https", ignoreCase = true)
                    && uri.host.equals("links.example", ignoreCase = true)
                    && uri.path in listOf("", "/")
                -> {
                    val query = uri.rawQuery ?: return null
                    // Exactly one "=" is allowed; "a=b&c=d" splits into three parts and is
                    // rejected.
                    val parts = query.split("=")
                    if (parts.size != 2) return null
                    kind = parts[0].lowercase()
                    code = parts[1].uppercase()
                }
                else -> return null
            }
            // Code length depends on kind: "invite" needs 10 characters, "clan" and "friend" need
            // 12; unknown kinds give null.
            val length = when (kind) {
                "invite" -> 10
                "clan", "friend" -> 12
                else -> return null
            }
            if (code.matches(Regex("[A-F0-9]{$length}"))) Invite(kind, code) else null
        }.getOrNull()

        /**
         * Takes a friend link or a bare code of twelve hexadecimal characters;
         * spaces and dashes in a bare code are ignored.
         */
        fun friendCode(input: String): String? {
            parse(input)?.let { if (it.kind == "friend") return it.code }
            // "ab12-cd34 ef56" becomes "AB12CD34EF56", which passes the twelve-character check.
            val code = input.trim().replace(" ", "").replace("-", "").uppercase()
            return code.takeIf { it.matches(Regex("[A-F0-9]{12}")) }
        }
    }
}

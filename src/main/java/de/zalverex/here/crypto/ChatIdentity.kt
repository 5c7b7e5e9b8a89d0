/*
 * Derives an account's long-lived X25519 agreement key and Ed25519 signing key by passing the
 * 32-byte seed, the userId bytes and a distinct label to hkdf. keys exposes the public halves in
 * base64. recovery exports the seed as a text code, which recover parses back into an identity.
 */
package de.zalverex.here.crypto

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** Alle langlebigen Client-Schlüssel lassen sich deterministisch aus einem 256-Bit-Seed ableiten. */
data class ChatIdentity(
    val userId: String,
    val seed: ByteArray = randomBytes(32)
) {
    init {
        // The userId must already be canonical, so derivation and recovery always use the same
        // form.
        require(seed.size == 32)
        require(userId == canonical(userId))
    }

    /**
     * This is recomputed on each access, so only the seed is held.
     */
    val agreement: X25519PrivateKeyParameters get() =
        X25519PrivateKeyParameters(hkdf(seed, userId.toByteArray(Charsets.UTF_8), "HERE-CHAT-AGREEMENT-1"), 0)

    val signing: Ed25519PrivateKeyParameters get() =
        Ed25519PrivateKeyParameters(hkdf(seed, userId.toByteArray(Charsets.UTF_8), "HERE-CHAT-SIGNING-1"), 0)

    val keys: ChatKeys get() = ChatKeys(
        userId = userId,
        encryption = b64(agreement.generatePublicKey().encoded),
        signing = b64(signing.generatePublicKey().encoded)
    )

    /**
     * The code carries the raw seed. A userId containing '.' would split into more than three
     * parts and fail in recover.
     */
    val recovery: String get() = "HERE1.$userId.${b64(seed)}"

    companion object {
        fun recover(code: String, userId: String): ChatIdentity {
            val parts = code.trim().split('.')
            // A failed check throws IllegalArgumentException.
            require(parts.size == 3 && parts[0] == "HERE1" && canonical(parts[1]) == canonical(userId)) {
                "Der Wiederherstellungscode gehört nicht zu diesem Konto."
            }
            return ChatIdentity(canonical(userId), unb64(parts[2]))
        }
    }
}

/*
 * Encrypts and signs chat messages one at a time. seal derives a per-message key from an X25519
 * agreement between the sender's private key and the recipient's public key, expands it with HKDF
 * salted by a hash of the framed conversation fields, encrypts with ChaCha20-Poly1305 using those
 * fields as associated data, and signs the envelope with Ed25519. open reverses this in a fixed
 * order: version, parties, own keys and signature are checked before the key is derived and the
 * text decrypted. frame supplies the length-prefixed encoding every multi-field input relies on,
 * and safetyCode turns both fingerprints into a digit string both users can compare.
 */
package de.zalverex.here.crypto

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** Fresh bytes from the platform CSPRNG. */
fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

/** Standard Base64 with padding; [unb64] throws on malformed input. */
fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** HKDF-SHA256 (RFC 5869). */
fun hkdf(secret: ByteArray, salt: ByteArray, info: String, length: Int = 32): ByteArray = ByteArray(length).also {
    // The info label is UTF-8 encoded; the default 32-byte output matches the ChaCha20 key size
    // used below.
    HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, salt, info.toByteArray(Charsets.UTF_8))) }
        .generateBytes(it, 0, length)
}

/** Lower-case UUID spelling, as in Session.decode; throws on malformed ids. */
fun canonical(userId: String): String = UUID.fromString(userId).toString()

/**
 * Ende-zu-Ende-Umschläge für private Chats: X25519 + HKDF pro Nachricht, ChaCha20-Poly1305, Ed25519-Signatur.
 * Der Nachrichtenschlüssel hängt an Freundschaft, Nachrichten-ID, Absender und Empfänger.
 */
object PrivateChatCrypto {
    // Written into every envelope and into the signed frame; open rejects any other value.
    private const val VERSION = 1
    // ChaCha20-Poly1305 takes a 12-byte nonce; open checks the decoded size.
    private const val NONCE = 12

    fun seal(text: String, friendship: String, messageId: String, me: ChatIdentity, peer: ChatKeys): JSONObject {
        val sender = me.userId
        // The sender id is used as given, so me.userId must already be canonical or open's party
        // check will fail.
        val recipient = canonical(peer.userId)
        // A chat with oneself is refused.
        require(sender != recipient)
        val key = messageKey(me, peer, friendship, messageId, sender, recipient)
        // A fresh random nonce per message on top of the per-message key.
        val nonce = randomBytes(NONCE)
        val ciphertext = aead(true, key, nonce, associated(friendship, messageId, sender, recipient), text.toByteArray(Charsets.UTF_8))
        val envelope = JSONObject().put("version", VERSION).put("sender", sender).put("recipient", recipient)
            .put("nonce", b64(nonce)).put("ciphertext", b64(ciphertext))
        val signer = Ed25519Signer().apply { init(true, me.signing) }
        // signed reads sender, recipient, nonce and ciphertext back from the envelope, so they
        // must be put before signing.
        signed(envelope, friendship, messageId).let { signer.update(it, 0, it.size) }
        // The signature field is added last and is not part of the signed bytes.
        return envelope.put("signature", b64(signer.generateSignature()))
    }

    /** Returns the text and the per-message key (base64) that lets a moderator decrypt exactly this message. */
    fun open(envelope: JSONObject, friendship: String, messageId: String, sender: ChatKeys, recipient: ChatKeys, me: ChatIdentity): Pair<String, String> {
        require(envelope.getInt("version") == VERSION) { "Unbekannte Umschlagversion." }
        val from = canonical(sender.userId)
        val to = canonical(recipient.userId)
        // The envelope must name exactly the expected parties in canonical form, and they must
        // differ.
        require(from != to && envelope.getString("sender") == from && envelope.getString("recipient") == to) { "Absender oder Empfänger passt nicht." }
        // The reader must be one of the two parties; this selects its own key set and the other
        // side's.
        val (mine, peer) = when (me.userId) {
            from -> sender to recipient
            to -> recipient to sender
            else -> throw IllegalArgumentException("Diese Nachricht ist nicht für dich.")
        }
        // Rejects a call whose supplied own keys differ from the identity's.
        require(mine.encryption == me.keys.encryption && mine.signing == me.keys.signing) { "Eigene Schlüssel passen nicht." }
        // Verification uses the sender's signing key and happens before any decryption.
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(unb64(sender.signing))) }
        signed(envelope, friendship, messageId).let { verifier.update(it, 0, it.size) }
        require(verifier.verifySignature(unb64(envelope.getString("signature")))) { "Ungültige Signatur." }
        val nonce = unb64(envelope.getString("nonce"))
        // A wrong nonce length is rejected before the cipher is set up.
        require(nonce.size == NONCE)
        // Called with the reader's private key and the peer's public key, X25519 yields the same
        // shared secret the sender used.
        val key = messageKey(me, peer, friendship, messageId, from, to)
        val plain = aead(false, key, nonce, associated(friendship, messageId, from, to), unb64(envelope.getString("ciphertext")))
        return String(plain, Charsets.UTF_8) to b64(key)
    }

    /** 60 Ziffern in Fünfergruppen, auf beiden Seiten gleich. */
    fun safetyCode(mine: ChatKeys, peer: ChatKeys): String {
        // Sorting makes the input independent of which side calls; the prefix line is joined
        // before the first fingerprint.
        val digest = sha256(listOf(mine.fingerprint, peer.fingerprint).sorted().joinToString("\n", "HERE-CHAT-SAFETY-1\n").toByteArray(Charsets.UTF_8))
        // The digest is read as an unsigned integer reduced modulo 10^60, zero-padded to 60 digits
        // and split into 12 groups of five.
        return BigInteger(1, digest).mod(BigInteger.TEN.pow(60)).toString().padStart(60, '0').chunked(5).joinToString(" ")
    }

    /** X25519 is symmetric, so sender and recipient derive the same key. BouncyCastle rejects an all-zero secret. */
    private fun messageKey(me: ChatIdentity, peer: ChatKeys, friendship: String, messageId: String, sender: String, recipient: String): ByteArray {
        val shared = ByteArray(32).also { me.agreement.generateSecret(X25519PublicKeyParameters(unb64(peer.encryption)), it, 0) }
        // The salt is the SHA-256 of the framed conversation fields, tying the key to this
        // friendship, message and pair of parties.
        return hkdf(shared, sha256(frame(friendship, messageId, sender, recipient)), "HERE-CHAT-MESSAGE-1")
    }

    // Authenticated but not encrypted: if any field differs on opening, the tag check fails.
    private fun associated(friendship: String, messageId: String, sender: String, recipient: String) =
        frame("HERE-CHAT-AD-1", friendship, messageId, sender, recipient)

    // Signs the base64 strings exactly as they appear in the envelope.
    private fun signed(envelope: JSONObject, friendship: String, messageId: String) = frame(
        "HERE-CHAT-SIGNATURE-1", VERSION.toString(), envelope.getString("sender"), envelope.getString("recipient"),
        envelope.getString("nonce"), envelope.getString("ciphertext"), friendship, messageId
    )

    private fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, ad: ByteArray, input: ByteArray): ByteArray {
        // A 128-bit Poly1305 tag.
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, ad)) }
        // getOutputSize may overestimate when decrypting; the copy below trims to the bytes
        // actually written.
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        // When decrypting, doFinal throws if the tag does not match, so no unauthenticated text is
        // returned.
        return out.copyOf(n + cipher.doFinal(out, n))
    }

    /** Length-prefixed UTF-8 fields, so no two field lists encode alike. */
    private fun frame(vararg parts: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).run { parts.forEach { val b = it.toByteArray(Charsets.UTF_8); writeInt(b.size); write(b) } }
    }.toByteArray()
}

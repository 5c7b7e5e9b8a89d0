/*
 * Checks the private chat encryption. Alice seals one message to Bob within a friendship, and
 * opening it must give the text and a key on either side. Any changed field, a wrong message or
 * friendship id, swapped keys or a third identity must throw. The shared safety code and restoring
 * an identity from its recovery text are checked too.
 */
package de.zalverex.here.crypto

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class PrivateChatCryptoTest {
    private fun uuid() = UUID.randomUUID().toString()
    private val friendship = uuid()
    private val id = uuid()
    private val alice = ChatIdentity(uuid())
    private val bob = ChatIdentity(uuid())
    private val eve = ChatIdentity(uuid())
    private val envelope = PrivateChatCrypto.seal("Hallo 👋", friendship, id, alice, bob.keys)

    /**
     * The defaults open the shared envelope as Bob with the right context; each check changes one
     * argument.
     */
    private fun open(e: JSONObject = envelope, f: String = friendship, m: String = id, sender: ChatKeys = alice.keys, recipient: ChatKeys = bob.keys, me: ChatIdentity = bob) =
        PrivateChatCrypto.open(e, f, m, sender, recipient, me)
    private fun fails(block: () -> Unit) { assertThrows(Exception::class.java) { block() } }
    /**
     * Copies the envelope and flips the lowest bit of the first decoded byte of one field.
     */
    private fun flipped(field: String) = JSONObject(envelope.toString()).apply { val b = unb64(getString(field)); b[0] = (b[0].toInt() xor 1).toByte(); put(field, b64(b)) }

    @Test fun roundTripBothDirections() {
        assertEquals(setOf("version", "sender", "recipient", "nonce", "ciphertext", "signature"), envelope.keys().asSequence().toSet())
        val (text, key) = open()
        assertEquals("Hallo 👋", text)
        assertEquals(text to key, open(me = alice))
        assertEquals(text to key, open(e = JSONObject(envelope.toString())))
        val reply = uuid()
        val back = PrivateChatCrypto.seal("Antwort", friendship, reply, bob, alice.keys)
        assertEquals("Antwort", open(back, m = reply, sender = bob.keys, recipient = alice.keys, me = alice).first)
        // The key from Bob's reply differs from the key of Alice's first message.
        assertNotEquals(key, open(back, m = reply, sender = bob.keys, recipient = alice.keys, me = bob).second)
    }

    @Test fun tamperingThrows() {
        fails { open(flipped("ciphertext")) }
        fails { open(flipped("signature")) }
        fails { open(flipped("nonce")) }
        fails { open(m = uuid()) }
        fails { open(f = uuid()) }
        fails { open(JSONObject(envelope.toString()).put("version", 2)) }
        fails { open(JSONObject(envelope.toString()).put("sender", eve.userId)) }
        fails { open(sender = bob.keys, recipient = alice.keys) }
        // Alice's keys with Eve's signing key swapped in must not verify.
        fails { open(sender = alice.keys.copy(signing = eve.keys.signing)) }
    }

    @Test fun thirdIdentityCannotOpen() {
        fails { open(me = eve) }
        fails { open(recipient = eve.keys, me = eve) }
        fails { open(recipient = bob.keys.copy(userId = eve.userId), me = eve) }
    }

    @Test fun safetyCodeMatchesOnBothSides() {
        val code = PrivateChatCrypto.safetyCode(alice.keys, bob.keys)
        assertEquals(code, PrivateChatCrypto.safetyCode(bob.keys, alice.keys))
        // Twelve space-separated groups of five digits. Both sides compute the same code, and a
        // different partner gives another.
        assertTrue(Regex("""\d{5}( \d{5}){11}""").matches(code))
        assertNotEquals(code, PrivateChatCrypto.safetyCode(alice.keys, eve.keys))
    }

    @Test fun recoveryRoundTripAndWrongAccount() {
        // Recovery ignores surrounding whitespace and an upper-case user id. The restored keys
        // equal Alice's and open the message.
        val restored = ChatIdentity.recover(" ${alice.recovery}\n", alice.userId.uppercase())
        assertEquals(alice.keys, restored.keys)
        assertEquals("Hallo 👋", open(me = restored).first)
        fails { ChatIdentity.recover(alice.recovery, bob.userId) }
        // A changed version prefix in the recovery text fails. So does an identity built from an
        // upper-case user id, and canonical refuses input that is not a UUID.
        fails { ChatIdentity.recover(alice.recovery.replace("HERE1", "HERE2"), alice.userId) }
        fails { ChatIdentity(alice.userId.uppercase()) }
        fails { canonical("not-a-uuid") }
    }
}

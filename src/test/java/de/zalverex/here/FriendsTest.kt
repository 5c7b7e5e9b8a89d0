package de.zalverex.here

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import de.zalverex.here.crypto.ChatIdentity
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.Invite
import de.zalverex.here.data.PreferenceSecretStore
import de.zalverex.here.data.json
import de.zalverex.here.stubs.StandInServer
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FriendsTest : HereTestBase() {
    private fun id() = UUID.randomUUID().toString()
    /**
     * Runs a suspend block on the test thread and returns its value.
     */
    private fun <T> HereRepository.now(block: suspend HereRepository.() -> T) = runBlocking { block() }
    private fun HereRepository.code() = now { rpc("get_my_friend_code") as String }
    /** Lets a screen change finish; the old screen stays on show until the clock moves. */
    private fun settle() { val end = compose.mainClock.currentTime + 2_000; until { compose.mainClock.currentTime >= end } }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun filled(code: String) = until { compose.onAllNodes(hasSetTextAction() and hasText(code)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Compares only the thrown message. If nothing is thrown the message is null and the check
     * fails.
     */
    private fun fails(message: String, block: suspend () -> Unit) = assertEquals(message, runCatching { runBlocking { block() } }.exceptionOrNull()?.message)

    /** A guest whom the other person adds by code; the app user accepts on the Freunde tab. Gives the other person, its name and the friendship. */
    private fun befriended(): Triple<HereRepository, String, String> {
        startAsGuest(); val other = otherPerson()
        // The other person asks by the guest's code, so the request reaches the guest as incoming.
        other.now { rpc("add_friend_by_code", json("friend_code" to model.repository.code())); prepareChat() }
        click("Freunde"); click("Annehmen")
        until { repo { friends() }.single().status == "accepted" }
        return Triple(other, other.now { profileName() }, repo { friends() }.single().id)
    }

    @Test fun requestByCodeAddByCodeAndLink() {
        val (_, name) = befriended(); waitFor(name)
        val third = otherPerson(); click("Freund hinzufügen"); settle()
        click("Code teilen")
        val chooser = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Invite("friend", model.repository.code()).url, chooser.getStringExtra(Intent.EXTRA_TEXT))
        // A 12-character code typed in lowercase with a dash every four characters, e.g.
        // "abcd-ef01-2345", is still accepted.
        type("Freundescode oder Link", third.code().lowercase().chunked(4).joinToString("-")); click("Hinzufügen")
        waitFor("Anfrage gesendet.")
        // The request shows up on the third person's side as incoming.
        assertEquals(true, third.now { friends() }.single().incoming)
        // A link while the invite screen is open fills its field (links from other tabs: SupportTest).
        val fourth = otherPerson().code(); deliver("here://friend/$fourth"); settle(); filled(fourth)
        // On the friends tab a link opens one invite screen above it, so two steps back lead to the nearby tab.
        back(); waitFor("Private Chats, Ende-zu-Ende verschlüsselt."); settle()
        val fifth = otherPerson().code(); deliver("here://friend/$fifth"); settle(); filled(fifth)
        // Two steps back lead from the invite screen, past the friends tab, to the nearby tab.
        back(); settle(); back(); waitFor("Was Menschen um dich herum posten.")
    }

    @Test fun inviteRules() {
        startAsGuest(); click("Freunde"); click("Freund hinzufügen")
        // Too short for a code: refused before any lookup.
        type("Freundescode oder Link", "12345"); click("Hinzufügen"); waitFor("Gib einen gültigen Freundescode ein.")
        type("Freundescode oder Link", model.repository.code()); click("Hinzufügen"); waitFor("Das ist dein eigener Freundescode.")
        // Well formed, yet no account has this code.
        type("Freundescode oder Link", "ABCDEF012345"); click("Hinzufügen"); waitFor("Dieser Freundescode ist unbekannt.")
    }

    @Test fun chatBothWaysWithUnreadAndUndecryptable() {
        val (other, name, friendship) = befriended()
        other.now {
            sendMessage(friendship, "Eins", id())
            // Sent as a raw envelope, bypassing sendMessage; the app shows it with the
            // undecryptable notice.
            rpc("send_friend_message", json("target_friendship" to friendship, "encrypted_message" to json("version" to 1, "ciphertext" to "AAAA"), "client_message_id" to id()))
        }
        // Leaving the tab and returning shows the unread badge of 2 for both messages.
        click("Aktivität"); settle(); click("Freunde"); waitFor("2")
        click(name); waitFor("Eins"); waitFor("Diese Nachricht konnte nicht sicher entschlüsselt werden.")
        // Opening the chat sets unread to zero.
        assertEquals(0, repo { friends() }.single().unread)
        type("Nachricht", "Hallo du"); click("Senden")
        until { other.now { messages(friendship) }.any { it.own.not() && it.body == "Hallo du" } }
        other.now { sendMessage(friendship, "Hallo zurück", id()) }
        waitFor("Hallo zurück")
    }

    @Test fun retriedSendReusesEnvelope() {
        var failOnce = true
        // The request reaches the server and only then is the answer dropped, once, as if the
        // connection broke after sending.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if (failOnce && chain.request().url.encodedPath.endsWith("send_friend_message")) { failOnce = false; it.close(); throw IOException("Verbindung verloren") } }
        }.build()
        val flaky = HereRepository("http://localhost:54321", StandInServer.ANON_KEY, MemoryStore(), client).also { it.now { guest(); prepareChat() } }
        val other = otherPerson()
        val friendship = flaky.now { rpc("add_friend_by_code", json("friend_code" to other.code())) as String }
        other.now { rpc("accept_friend_request", json("target_friendship" to friendship)); prepareChat() }
        val message = id()
        // The first send reached the server; only the answer was lost. The server accepts the id again only with the same envelope.
        assertThrows(IOException::class.java) { flaky.now { sendMessage(friendship, "Hallo", message) } }
        // Same message id with other text is refused.
        assertThrows(IllegalArgumentException::class.java) { flaky.now { sendMessage(friendship, "Anders", message) } }
        flaky.now { sendMessage(friendship, "Hallo", message) }
        // The retry did not store a second copy.
        assertEquals(listOf("Hallo"), other.now { messages(friendship) }.map { it.body })
        // Older messages load page by page before a given one.
        flaky.now { sendMessage(friendship, "Später", id()) }
        // The list runs oldest first, e.g. [Hallo, Später]. Paging before its last id, Später,
        // gives [Hallo].
        assertEquals(listOf("Hallo"), other.now { messages(friendship, before = messages(friendship).last().id) }.map { it.body })
    }

    @Test fun securityCodesRecoveryAndPin() {
        val (other, name, friendship) = befriended()
        repo { sendMessage(friendship, "Hallo", id()) }; other.now { sendMessage(friendship, "Geheim", id()) }
        click(name); click("Sicherheit")
        // Both sides show the same safety code.
        waitFor(other.now { safetyCode(friendship) })
        val recovery = repo { recoveryCode() }; waitFor(recovery)
        val me = model.account!!.userId
        // A recovery code from a freshly made identity does not match the key already registered.
        type("Wiederherstellungscode", ChatIdentity(me).recovery); click("Wiederherstellen")
        waitFor("Der Wiederherstellungscode passt nicht zum registrierten Schlüssel.")
        // A new device: same session, empty store.
        val store = MemoryStore().apply { write("session", PreferenceSecretStore(compose.activity).read("session")) }
        val device = install(store)
        fails("Dieses Konto hat bereits Chat-Schlüssel. Stelle sie unter Chat-Sicherheit mit deinem Wiederherstellungscode wieder her.") { device.messages(friendship) }
        device.now { recover(recovery) }
        assertEquals(listOf("Hallo", "Geheim"), device.now { messages(friendship) }.map { it.body })
        // A changed pin for this pair of accounts stops the chat.
        store.write("chat.pin.$me.${other.now { currentAccount() }.userId}", "anders")
        fails("Der Sicherheitsschlüssel dieser Person hat sich geändert. Der Chat wurde angehalten.") { device.messages(friendship) }
    }

    @Test fun reportMessageNeedsConsent() {
        val (other, name, friendship) = befriended()
        other.now { sendMessage(friendship, "Böse", id()) }
        click(name); waitFor("Böse"); click("Melden")
        val confirm = hasText("Melden") and hasAnyAncestor(isDialog())
        // Confirming stays disabled until a reason is picked and the toggle is set.
        until { compose.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }; compose.onNode(confirm).assertIsNotEnabled()
        compose.onAllNodes(isSelectable())[1].performClick(); compose.onNode(isToggleable()).performClick()
        compose.onNode(confirm).performClick()
        waitFor("Danke. Wir prüfen die Meldung.")
    }
}

package de.zalverex.here

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.Invite
import de.zalverex.here.data.json
import de.zalverex.here.data.rows
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SupportTest : HereTestBase() {
    private fun HereRepository.row(rpc: String) = runBlocking { rows(rpc(rpc) as JSONArray) }
    private fun open(label: String) { click("Profil"); click(label) }
    private fun shows(image: String) = until { compose.onAllNodesWithContentDescription(image).fetchSemanticsNodes().isNotEmpty() }

    @Test fun supportTicketWithImageThenClosed() {
        startAsGuest(); open("Support kontaktieren"); waitFor("Neue Support-Anfrage")
        type("Neue Support-Anfrage", "   ")
        // The assertion throws while the button is enabled, so until keeps retrying for at most 5
        // seconds. The block returns true once the button reads disabled.
        until(5) { compose.onNodeWithText("Support kontaktieren").assertIsNotEnabled(); true }
        pickImage("Bild hinzufügen")
        shows("Bild entfernen")
        type("Neue Support-Anfrage", "Fehler beim Posten"); click("Support kontaktieren")
        waitFor("Nachricht an Support"); waitFor("Fehler beim Posten")
        shows("Support-Bild")
        val path = model.repository.row("get_support_ticket").single().getJSONArray("image_paths").getString(0)
        // The stored path is turned into a URL and fetched. The decoded image is 8 pixels wide,
        // matching the 8 × 6 PNG that pickImage hands over.
        val bytes = URL(runBlocking { model.repository.supportImage(path) }).readBytes()
        assertEquals(8, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The stand-in offers no way to add a message from the support side; the poll picks up a second own message.
        val id = model.repository.row("get_support_ticket")[0].getString("ticket_id")
        runBlocking { model.repository.rpc("add_support_message", json("p_ticket_id" to id, "p_message" to "Noch eine Frage", "p_image_paths" to JSONArray())) }
        waitFor("Noch eine Frage")
        // After the refresh the model must count the ticket as open; closing it must later clear
        // this flag.
        runBlocking { model.refreshSupportBadge() }; assertTrue(model.supportOpen)
        click("Ticket schließen"); click("Bestätigen"); waitFor("Das Ticket ist geschlossen.")
        until { !model.supportOpen }
    }

    @Test fun referralSummaryShareRedeemAndLink() {
        startAsGuest(); val other = otherPerson()
        val own = model.repository.row("get_my_affiliate_summary")[0].getString("code"); val code = other.row("get_my_affiliate_summary")[0].getString("code")
        open("HERE teilen"); waitFor(own); waitFor("0 Empfehlungen · Noch kein Titel")
        click("HERE weiterempfehlen")
        // Sharing starts a chooser, and its wrapped intent carries the guest's invite URL as text.
        val chooser = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Invite("invite", own).url, chooser.getStringExtra(Intent.EXTRA_TEXT))
        type("Empfehlungscode oder Link", "XYZ"); click("Code einlösen"); waitFor("Gib einen gültigen Empfehlungscode ein.")
        type("Empfehlungscode oder Link", code)
        // Redeeming the other person's code asks for confirmation first. It then raises that
        // person's referral count to 1, which is checked below.
        click("Code einlösen"); waitFor("Empfehlung einlösen?"); click("Bestätigen")
        waitFor("Empfehlung eingelöst."); waitFor("Eingeladene Empfehlung: $code")
        assertEquals(1, other.row("get_my_affiliate_summary")[0].getInt("referral_count"))
        // A ten-digit invite link delivered while the app runs. Its notice is awaited after moving
        // the app clock 3 seconds.
        deliver("here://invite/0123456789")
        compose.mainClock.advanceTimeBy(3000); waitFor("Der Code 0123456789 wird deinem Konto zugeordnet.")
    }

    @Test fun inviteLinksRouteByKind() {
        startAsGuest()
        // Each link kind opens its own screen with the code filled in. A friend link with a
        // malformed code shows the invalid-link notice instead.
        deliver("https://links.example/?friend=ABCDEF012345"); waitFor("Tauscht eure Freundescodes aus."); waitFor("ABCDEF012345")
        deliver("here://clan/FEDCBA543210"); waitFor("Mit Einladung beitreten"); waitFor("FEDCBA543210")
        deliver("here://friend/XYZ"); waitFor("Dieser Link ist ungültig.")
    }

    @Test fun inviteParsingAndTicketRules() {
        // Codes come out upper-cased. A friend code has 12 hex digits, while the invite link here
        // carries 10 digits, and a 12-character invite code is refused below.
        assertEquals(Invite("friend", "ABCDEF012345"), Invite.parse("here://friend/abcdef012345"))
        assertEquals(Invite("invite", "0123456789"), Invite.parse("https://links.example/?invite=0123456789"))
        // Refused: user info, a port, a fragment, an extra path part, a 12-character invite code,
        // an unknown kind, and two kinds in one query.
        listOf("https://u:p@links.example/?invite=0123456789", "https://links.example:8443/?invite=0123456789", "here://clan/ABCDEF012345#x",
            "here://clan/ABCDEF/012345", "here://invite/ABCDEF012345", "here://party/ABCDEF012345", "https://links.example/?invite=0123456789&clan=ABCDEF012345",
        ).forEach { assertNull(it, Invite.parse(it)) }
        // Opening a ticket while one is open returns that same ticket. Once it is closed, opening
        // gives a new ticket id, checked at the end.
        val p = otherPerson(); val id = p.row("open_support_ticket")[0].getString("ticket_id")
        assertEquals(id, p.row("open_support_ticket")[0].getString("ticket_id"))
        runBlocking {
            // Closing answers true the first time and false once the ticket is already closed. A
            // message to a closed ticket fails with the closed notice.
            assertEquals(true, p.rpc("close_support_ticket", json("p_ticket_id" to id))); assertEquals(false, p.rpc("close_support_ticket", json("p_ticket_id" to id)))
            assertEquals("Das Ticket ist geschlossen.", runCatching { p.rpc("add_support_message", json("p_ticket_id" to id, "p_message" to "Hallo", "p_image_paths" to JSONArray())) }.exceptionOrNull()?.message)
        }
        assertNotEquals(id, p.row("open_support_ticket")[0].getString("ticket_id"))
    }
}

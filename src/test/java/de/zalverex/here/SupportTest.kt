package de.zalverex.here

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.Invite
import de.zalverex.here.data.json
import de.zalverex.here.data.rows
import java.io.ByteArrayOutputStream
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
        until(5) { compose.onNodeWithText("Support kontaktieren").assertIsNotEnabled(); true }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://test/shot.png")
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        click("Bild hinzufügen")
        compose.runOnUiThread { shadowOf(compose.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        shows("Bild entfernen")
        type("Neue Support-Anfrage", "Fehler beim Posten"); click("Support kontaktieren")
        waitFor("Nachricht an Support"); waitFor("Fehler beim Posten")
        shows("Support-Bild")
        val path = model.repository.row("get_support_ticket").single().getJSONArray("image_paths").getString(0)
        val bytes = URL(runBlocking { model.repository.supportImage(path) }).readBytes()
        assertEquals(8, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // The stand-in offers no way to add a message from the support side; the poll picks up a second own message.
        val id = model.repository.row("get_support_ticket")[0].getString("ticket_id")
        runBlocking { model.repository.rpc("add_support_message", json("p_ticket_id" to id, "p_message" to "Noch eine Frage", "p_image_paths" to JSONArray())) }
        waitFor("Noch eine Frage")
        runBlocking { model.refreshSupportBadge() }; assertTrue(model.supportOpen)
        click("Ticket schließen"); click("Bestätigen"); waitFor("Das Ticket ist geschlossen.")
        until { !model.supportOpen }
    }

    @Test fun inviteLinksRouteByKind() {
        startAsGuest()
        deliver("https://links.example/?friend=ABCDEF012345"); waitFor("Tauscht eure Freundescodes aus."); waitFor("ABCDEF012345")
        deliver("here://clan/FEDCBA543210"); waitFor("Mit Einladung beitreten"); waitFor("FEDCBA543210")
        deliver("here://friend/XYZ"); waitFor("Dieser Link ist ungültig.")
    }

    @Test fun inviteParsingAndTicketRules() {
        assertEquals(Invite("friend", "ABCDEF012345"), Invite.parse("here://friend/abcdef012345"))
        assertEquals(Invite("invite", "0123456789"), Invite.parse("https://links.example/?invite=0123456789"))
        listOf("https://u:p@links.example/?invite=0123456789", "https://links.example:8443/?invite=0123456789", "here://clan/ABCDEF012345#x",
            "here://clan/ABCDEF/012345", "here://invite/ABCDEF012345", "here://party/ABCDEF012345", "https://links.example/?invite=0123456789&clan=ABCDEF012345",
        ).forEach { assertNull(it, Invite.parse(it)) }
        val p = otherPerson(); val id = p.row("open_support_ticket")[0].getString("ticket_id")
        assertEquals(id, p.row("open_support_ticket")[0].getString("ticket_id"))
        runBlocking {
            assertEquals(true, p.rpc("close_support_ticket", json("p_ticket_id" to id))); assertEquals(false, p.rpc("close_support_ticket", json("p_ticket_id" to id)))
            assertEquals("Das Ticket ist geschlossen.", runCatching { p.rpc("add_support_message", json("p_ticket_id" to id, "p_message" to "Hallo", "p_image_paths" to JSONArray())) }.exceptionOrNull()?.message)
        }
        assertNotEquals(id, p.row("open_support_ticket")[0].getString("ticket_id"))
    }
}

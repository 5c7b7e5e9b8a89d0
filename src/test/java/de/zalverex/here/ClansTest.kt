package de.zalverex.here

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.Invite
import de.zalverex.here.data.json
import de.zalverex.here.data.text
import de.zalverex.here.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so the clan list shows its standings without scrolling. */
@Config(qualifiers = "h2000dp")
class ClansTest : HereTestBase() {
    /**
     * Four digits, from 1000 to 9999, added to every clan name. Clans that other tests leave on
     * the server keep their names, and creating a clan refuses any existing name, ignoring case.
     */
    private val tag = (1000..9999).random()

    /**
     * Creating a clan also makes this account its member. Each post written after that adds 10
     * weekly points to the clan, so posts = 1 shows 10 points. Returns the new clan's id.
     */
    private fun HereRepository.clan(name: String, private: Boolean = false, posts: Int = 0) = runBlocking {
        val id = rpc("create_city_clan", json("clan_name" to "$name$tag", "is_private" to private)).toString()
        repeat(posts) { createPost("Hallo $it", null, 60, 52.52, 13.40, false, emptyList()) }; id
    }

    private fun choose(name: String, button: String) { type("Clanname", name); click(button); click("Bestätigen") }

    @Test fun findJoinCreateAndSwitch() {
        otherPerson().clan("Ufer")
        startAsGuest(); click("Clans")
        // The lower-case name still finds "Ufer$tag", because joining by name ignores case. The
        // clan then counts the owner and the guest, with no points yet.
        choose("ufer$tag", "Beitreten"); waitFor("Du bist dem Clan beigetreten."); waitFor("2 Mitglieder · 0 Wochenpunkte")
        // The screen's only toggleable node is clicked before creating, and the later "Privater
        // Clan" shows that it makes Burg private. Creating while in Ufer is a switch: the guest's
        // stay in Ufer ends, and the next switch is held back for a week.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick); choose("Burg$tag", "Erstellen")
        waitFor("Clan erstellt."); waitFor("Privater Clan"); waitFor("Wechsel möglich ab", true)
        choose("Ufer$tag", "Beitreten"); waitFor("Ein Clanwechsel ist erst ab", true)
        waitFor("Burg$tag")
    }

    @Test fun clanCardManageIconAndShareInvite() {
        startAsGuest(); val id = model.repository.clan("Hafen", posts = 1)
        // One post gives 10 weekly points. With fewer than 3 members the clan has the lowest
        // level, shown as "Neuer Clan". The rank depends on other clans on the server, so only its
        // prefix is matched.
        click("Clans"); waitFor("Hafen$tag"); waitFor("Neuer Clan"); waitFor("1 Mitglieder · 10 Wochenpunkte"); waitFor("Platz ", true)
        click("Clan verwalten"); waitFor("Noch keine Einladungen.")
        pickImage("Bild wählen"); val shadow = shadowOf(compose.activity)
        click("Clanbild speichern"); waitFor("Clanbild gespeichert.")
        // The membership list puts the current clan first, so entry 0 is Hafen. Its stored icon
        // path must lie under that clan's own folder.
        assertTrue(repo { (rpc("get_my_clan_memberships") as JSONArray).getJSONObject(0).text("icon_path") }!!.contains("/clans/$id/"))
        while (shadow.nextStartedActivity != null) Unit // the picker's intent is cleared first
        click("Einladung teilen"); until { shadow.peekNextStartedActivity() != null }
        val shared = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        val code = repo { (rpc("get_city_clan_invites", json("target_clan_id" to id)) as JSONArray).getJSONObject(0).getString("code") }
        assertEquals("https://links.example/?clan=$code", shared); waitFor(code)
    }

    @Test fun inviteLinkAndCodePreviewThenJoin() {
        val code = otherPerson().run { val id = clan("Zirkel", true); runBlocking { rpc("create_city_clan_invite", json("target_clan_id" to id)).toString() } }
        startAsGuest(); deliver("here://clan/$code")
        waitFor("Zirkel$tag"); waitFor("1 Mitglieder · Privater Clan")
        // Joining by invite skips the private-clan check that joining by name applies.
        click("Beitreten")
        waitFor("Du bist dem Clan beigetreten."); waitFor("2 Mitglieder · 0 Wochenpunkte")
        type("Clancode oder Einladungslink", "abc"); click("Vorschau"); waitFor("Gib einen gültigen Clancode ein.")
        type("Clancode oder Einladungslink", " ${code.lowercase()} "); click("Vorschau"); waitFor("2 Mitglieder · Privater Clan")
    }

    @Test fun standingsRefreshAndProgress() {
        startAsGuest(); model.repository.clan("Markt", posts = 1)
        click("Clans"); waitFor("1 Mitglieder · 10 Wochenpunkte")
        otherPerson().clan("Turm", posts = 3)
        click("Rangliste aktualisieren")
        waitFor("Turm$tag")
        click("Freunde"); click("Missionen"); waitFor("Deine Missionen")
        waitFor("Deine Punkte diese Woche"); waitFor("10"); waitFor("Markt$tag: 10 Wochenpunkte", true); waitFor("Geschafft")
    }

    @Test fun switchWaitPrivateClanAndInviteParsing() {
        val hex = "A1B2C3D4E5F6"
        // Every accepted form gives the same upper-case code: an https link with the clan query in
        // any case, the here scheme, and input padded with spaces. The list after it is refused:
        // 13 characters, 3 characters, non-hex, an extra query, another host, a path, and plain
        // http.
        listOf("https://links.example/?clan=$hex", "HTTPS://LINKS.EXAMPLE?CLAN=${hex.lowercase()}", "here://clan/${hex.lowercase()}", " here://CLAN/$hex ")
            .forEach { assertEquals(it, Invite("clan", hex), Invite.parse(it)) }
        // Malformed links in general are refused in SupportTest; these are the clan-specific refusals.
        listOf("here://clan/${hex}0", "here://clan/ABC", "here://clan/GGGGGGGGGGGG", "here://clan/$hex?x=1",
            "https://other.example/?clan=$hex", "https://links.example/p?clan=$hex", "http://links.example/?clan=$hex")
            .forEach { assertNull(it, Invite.parse(it)) }
        otherPerson().clan("Orden", true)
        // Creating Damm ends the stay in Anker, so a week's wait for the next switch starts here.
        startAsGuest(); model.repository.run { clan("Anker"); clan("Damm") }
        click("Clans"); waitFor("Wechsel möglich ab", true)
        // The private check runs before the switch rule, so this refusal shows instead of the
        // wait.
        choose("Orden$tag", "Beitreten"); waitFor("Diesem privaten Clan kannst du nur mit Einladung beitreten.")
        // Moves the server clock on by a week and a minute, given in seconds, which is past the
        // wait. Rejoining Anker, a former clan, is then allowed, because only the current clan is
        // refused.
        StandInServer.advance(7 * 86_400L + 60)
        choose("Anker$tag", "Beitreten"); waitFor("Du bist dem Clan beigetreten.")
    }
}

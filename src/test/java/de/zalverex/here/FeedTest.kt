package de.zalverex.here

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.zalverex.here.data.ApiError
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.validatePost
import de.zalverex.here.stubs.StandInServer
import de.zalverex.here.ui.DeletePost
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeedTest : HereTestBase() {
    // These steps rely on the clock moving by itself between actions.
    @Before fun autoClock() { compose.mainClock.autoAdvance = true }
    // A fresh spot per test, so posts of other tests on the shared server stay out of range.
    private val lat = Random.nextDouble(-60.0, 60.0)
    /**
     * Latitude stays within ±60°, so the northward offsets used below, at most 0.5°, keep it well
     * away from the poles.
     */
    private val lon = Random.nextDouble(-170.0, 170.0)

    /**
     * Places a post [north] degrees of latitude north of the spot. The default 0.003° is about 330
     * m, while 0.5° is about 55 km, which is outside the nearby list in the first test.
     */
    private fun HereRepository.post(text: String, north: Double = 0.003, minutes: Int = 60) =
        runBlocking { createPost(text, null, minutes, lat + north, lon, false, emptyList()) }

    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Grants coarse location, gives the network provider a fresh fix and taps the notice's button. */
    private fun locate() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            simulateLocation(Location(LocationManager.NETWORK_PROVIDER).also { it.latitude = lat; it.longitude = lon; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        }
        click("Standort freigeben")
        // Later steps depend on the app holding this location, since nearby posts are looked up
        // around it.
        until { model.location != null }
    }

    @Test fun nearbyShowsOthersPostsWithinRadius() {
        startAsGuest()
        otherPerson().run { post("Kaffee am Markt"); post("Weit weg", north = 0.5) }
        locate()
        waitFor("Kaffee am Markt")
        compose.onNodeWithText("Weit weg").assertDoesNotExist()
    }

    @Test fun activityListsOwnPostsUntilDeleted() {
        startAsGuest()
        otherPerson().post("Fremder Beitrag")
        val mine = model.repository.post("Mein Beitrag")
        locate()
        click("Aktivität")
        waitFor("Mein Beitrag")
        gone("Fremder Beitrag") // once the nearby tab has faded out
        var done = false
        // Runs the screen's delete action directly. The lambda sets done, and done must be true
        // once the action has returned.
        runBlocking { DeletePost(model, mine, { done = true })() }
        assertTrue(done)
        gone("Mein Beitrag")
        waitFor("Noch nichts geteilt")
    }

    @Test fun composerPostsWithChoicesAndImage() {
        startAsGuest()
        locate()
        click("+  Hier etwas posten")
        // The send button; it stays disabled until the post has text.
        val send = compose.onNode(hasText("Hier posten") and hasClickAction())
        send.performScrollTo().assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Dein Beitrag")).performTextInput("Flohmarkt im Hof")
        // Chooses the question category and a three-hour lifetime. These are read back below as
        // category "question" and as exactly three hours between creation and expiry.
        click("Frage"); click("3 Std.")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        pickImage("Bild hinzufügen")
        compose.onNodeWithContentDescription("Bild entfernen").assertExists()
        send.performScrollTo().assertIsEnabled().performClick()
        waitFor("In deiner Nähe"); waitFor("Flohmarkt im Hof")
        val post = repo { activity() }.single()
        assertEquals("question", post.category)
        assertEquals(1, post.images.size)
        assertEquals(Duration.ofHours(3), Duration.between(post.createdAt, post.expiresAt))
    }

    @Test fun threadRepliesReportsAndBlocks() {
        val other = otherPerson()
        val post = other.post("Wer hat Salz?")
        runBlocking { other.reply(post.id, "Ich nicht") }
        startAsGuest()
        locate()
        click("Wer hat Salz?")
        waitFor("Ich nicht")
        compose.onNode(hasSetTextAction()).performTextInput("Ich schon")
        compose.onNodeWithContentDescription("Senden").performClick()
        waitFor("Ich schon")
        runBlocking { other.reply(post.id, "Danke!") }
        click("Aktualisieren")
        waitFor("Danke!")
        click("Melden / Blocken")
        // "Melden" appears both as a menu entry and inside the dialog; the ancestor filter picks
        // the dialog's button.
        compose.onNode(hasText("Melden") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Danke. Wir prüfen die Meldung.")
        click("Melden / Blocken"); click("Nutzer blockieren"); click("Bestätigen")
        waitFor("Gerade ist es ruhig")
        compose.onNodeWithText("Wer hat Salz?").assertDoesNotExist()
    }

    @Test fun rulesOfRadiusExpiryAndText() {
        startAsGuest()
        val other = otherPerson()
        // A 30-minute post 0.01° north, about 1.1 km away. It lies inside a 5000 m radius and
        // outside a 1000 m one.
        val post = other.post("Nur kurz", north = 0.01, minutes = 30)
        assertEquals(listOf(post.id), repo { nearby(lat, lon, 5000) }.map { it.id })
        assertTrue(repo { nearby(lat, lon, 1000) }.isEmpty())
        assertEquals("Hallo", validatePost("  Hallo \n"))
        // 280 emoji pass, and each is two UTF-16 chars, so the result's length is 560. Blank text
        // and 281 emoji throw.
        assertEquals(560, validatePost("😀".repeat(280)).length)
        listOf(" \n ", "😀".repeat(281)).forEach { assertThrows(IllegalArgumentException::class.java) { validatePost(it) } }
        // 31 minutes later the 30-minute post has expired. It leaves nearby and its author's
        // activity, and a reply fails with the server's message.
        StandInServer.advance(31 * 60)
        assertTrue(repo { nearby(lat, lon, 5000) }.isEmpty())
        assertTrue(runBlocking { other.activity() }.isEmpty())
        assertEquals("Der Beitrag ist abgelaufen.", assertThrows(ApiError::class.java) { repo { reply(post.id, "Zu spät") } }.message)
    }
}

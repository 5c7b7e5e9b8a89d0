package de.zalverex.here

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.zalverex.here.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the stand-in server and MainActivity; the helpers walk the app as a person would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HereTestBase {
    init { StandInServer.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    val model get() = compose.activity.model

    fun waitFor(text: String, substring: Boolean = false, seconds: Long = 15) =
        compose.waitUntil(seconds * 1000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    fun skipOnboarding() { click("Weiter"); click("Weiter"); click("Los geht’s"); waitFor("Schön, dass du hier bist.") }

    /** Onboarding, then a fresh guest account; ends on the nearby tab. */
    fun startAsGuest() { skipOnboarding(); click("Ohne Registrierung fortfahren"); compose.waitUntil(15_000) { model.account != null }; waitFor("Nearby") }

    /** Runs a repository call the way a screen would, on the test thread. */
    fun <T> repo(block: suspend de.zalverex.here.data.HereRepository.() -> T): T = runBlocking { model.repository.block() }
}

/*
 * Walks the three onboarding pages from a fresh start, checking each heading, and ends on the
 * login screen with the guest option.
 */
package de.zalverex.here

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : HereTestBase() {
    @Test fun onboardingLeadsToLogin() {
        waitFor("Was passiert hier?")
        click("Weiter"); waitFor("Nur jetzt. Nur hier.")
        click("Weiter"); waitFor("Nähe, nicht Position.")
        click("Los geht’s"); waitFor("Schön, dass du hier bist.")
        compose.onNodeWithText("Ohne Registrierung fortfahren").assertExists()
    }
}

/*
 * UI tests for the account flows, driven through the app's Compose screens against StandInServer.
 * They cover a wrong password, sign-up confirmation and resend, password reset, guest settings and
 * upgrade, switching to an existing account and back, provider sign-in via a callback link,
 * deletion, and session refresh with error-message mapping. Server state is prepared through
 * separate installs of the app, and codes are read back from StandInServer.lastCode. Each test
 * waits for on-screen text or a condition on model before going on.
 */
package de.zalverex.here

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTextExactly
import de.zalverex.here.data.ApiError
import de.zalverex.here.data.apiErrorMessage
import de.zalverex.here.data.json
import de.zalverex.here.stubs.StandInServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : HereTestBase() {
    /**
     * A random prefix gives each test its own address, since JUnit builds a new instance for each
     * test method.
     */
    private val email = "p${UUID.randomUUID().toString().take(8)}@example.org"

    /** A confirmed e-mail account, made by another install of the app. */
    private fun existing(password: String = "Passwort123") = install().also {
        // !! fails the test if the server recorded no code for the address.
        runBlocking { it.signup(email, password); it.verifyEmail(email, StandInServer.lastCode(email)!!, "signup") }
    }

    private fun loginForm(password: String) { type("E-Mail-Adresse", email); type("Passwort", password) }

    /** Where the stand-in's sign-in page at [url] sends the browser. */
    private fun redirect(url: String) = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }

    @Test fun wrongPasswordShowsMappedMessage() {
        existing(); skipOnboarding(); loginForm("falsch123"); click("Anmelden")
        waitFor("E-Mail-Adresse oder Passwort ist falsch.")
        // The same form then accepts the right password, so a failed attempt does not block the
        // next one.
        loginForm("Passwort123"); click("Anmelden")
        until { model.account?.email == email }
    }

    @Test fun signupConfirmsWithCodeAndResends() {
        // An address signed up elsewhere and never confirmed gets a new code from the login form.
        val waiting = "w$email"; runBlocking { install().signup(waiting, "Passwort123") }; val first = StandInServer.lastCode(waiting)
        skipOnboarding(); type("E-Mail-Adresse", waiting); click("Bestätigungscode erneut senden")
        waitFor("Wenn die Adresse bestätigt werden kann, erhältst du eine neue E-Mail.")
        // A changed code proves the resend reached the server.
        until { StandInServer.lastCode(waiting) != first }
        click("Neues Konto erstellen"); loginForm("Passwort123"); click("Konto erstellen")
        waitFor("Prüfe dein Postfach."); type("Bestätigungscode", StandInServer.lastCode(email)!!); click("Bestätigen")
        until { model.account?.email == email }
    }

    @Test fun forgotPasswordSetsNewOne() {
        existing(); skipOnboarding(); type("E-Mail-Adresse", email); click("Passwort vergessen?")
        waitFor("Prüfe dein Postfach."); type("Bestätigungscode", StandInServer.lastCode(email)!!); click("Bestätigen")
        waitFor("Neues Passwort festlegen"); type("Neues Passwort", "Anders456"); click("Speichern"); waitFor("Passwort gespeichert.")
        // A separate install that logs in with the new password proves it was saved on the server.
        assertEquals(email, runBlocking { install().login(email, "Anders456") }.email)
    }

    @Test fun guestSettingsNamePasswordAndEmail() {
        startAsGuest(); click("Profil")
        type("Anzeigename", "Kiesel42"); click("Anzeigename speichern"); waitFor("Name gespeichert.")
        assertEquals("Kiesel42", repo { profileName() })
        click("E-Mail-Adresse ergänzen"); type("E-Mail-Adresse", email); click("Speichern"); waitFor("Bestätigungslink versendet.")
        // The guest confirms the address from the mail; then it may set a password and sign in with both.
        runBlocking { install().verifyEmail(email, StandInServer.lastCode(email)!!, "signup") }
        click("Passwort festlegen"); type("Neues Passwort", "Passwort123")
        // Behind the dialog the card heading keeps the name; the typed password is shown nowhere.
        compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasTextExactly("Passwort123"), useUnmergedTree = true).assertCountEquals(0)
        click("Speichern"); waitFor("Passwort gespeichert.")
        // The same userId shows that the guest account gained the credentials, rather than a new
        // account being made.
        assertEquals(model.account!!.userId, runBlocking { install().login(email, "Passwort123") }.userId)
    }

    @Test fun guestUsesExistingAccountWithAvatarThenLogsOutBackToGuest() {
        existing(); startAsGuest(); val guest = model.account!!.userId
        click("Profil"); click("Vorhandenes Konto nutzen"); loginForm("Passwort123"); click("Anmelden")
        until { model.account?.email == email }
        click("Profil"); pickImage("Bild wählen"); click("Profilbild speichern"); waitFor("Profilbild gespeichert.")
        click("Profilbild entfernen"); waitFor("Profilbild entfernt.")
        click("Abmelden"); click("Bestätigen")
        // Signing out of the e-mail account returns to the earlier guest, not to the welcome
        // screen.
        until { model.account?.userId == guest }
    }

    @Test fun providerSignInThroughCallbackLink() {
        skipOnboarding(); click("Mit Google fortfahren")
        until { shadowOf(compose.activity).peekNextStartedActivity() != null }
        // The started activity's data is the authorize URL. Following it once on the server yields
        // the app's callback link, which deliver hands back to the app.
        val authorize = shadowOf(compose.activity).nextStartedActivity.data.toString()
        val callback = redirect(authorize)
        deliver(callback)
        until { model.account?.email == "google@stand-in.local" }
        // The code is spent: the same callback again is refused.
        runBlocking { assertTrue(runCatching { model.repository.callbackUrl(callback) }.isFailure) }
    }

    @Test fun deleteAccount() {
        startAsGuest(); click("Profil"); click("Konto löschen"); click("Bestätigen")
        waitFor("Schön, dass du hier bist.")
        assertNull(model.account)
    }

    @Test fun sessionRefreshAndErrorRules() {
        startAsGuest()
        val before = repo { currentAccount() }
        // 3,700 s exceeds the 3,600 s access lifetime that is restored below.
        StandInServer.advance(3_700) // the server sees the access token expired: 401, refresh, retry
        assertEquals(before, repo { checkAccount() })
        StandInServer.accessLifetimeSeconds = 30 // shorter than the client's margin: refreshed before the call
        // Two calls in a row must both succeed under the short lifetime.
        repo { checkAccount() }; repo { checkAccount() }
        StandInServer.accessLifetimeSeconds = 3_600
        // apiErrorMessage examples: error codes and messages map to German text, and a missing
        // body falls back to the status code.
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", apiErrorMessage(401, json("error_code" to "invalid_credentials")))
        assertEquals("Zu viele Anfragen. Warte kurz, bevor du es erneut versuchst.", apiErrorMessage(400, json("error_code" to "over_email_send_rate_limit")))
        assertEquals("Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.", apiErrorMessage(401, json("msg" to "JWT expired")))
        assertEquals("Serverfehler (500).", apiErrorMessage(500, null))
        // PKCE: a code is accepted only with the verifier that made its challenge.
        val store = MemoryStore(); val other = install(store)
        val location = redirect(runBlocking { other.oauthUrl("discord") })
        // Overwriting the stored verifier after the redirect makes it differ from the one behind
        // the challenge, so the callback must fail.
        store.write("oauth_verifier", "x".repeat(43))
        val error = runBlocking { runCatching { other.callbackUrl(location) }.exceptionOrNull() }
        // The failure must be an ApiError that carries a message.
        assertTrue(error is ApiError); assertNotEquals(null, error!!.message)
    }
}

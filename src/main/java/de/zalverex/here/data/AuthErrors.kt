/*
 * Turns an HTTP status and an optional JSON error body into a German message a person can act on.
 * Known error codes are checked first, then phrases inside the server's message text, then the
 * bare status.
 */
package de.zalverex.here.data

import org.json.JSONObject

/**
 * Maps an error body onto a message a person can act on.
 */
fun apiErrorMessage(status: Int, error: JSONObject?): String {
    // Prefers "error_code" and falls back to "code"; it stays null when there is no body, so only
    // the message and status checks can match.
    val code = error?.let { it.text("error_code") ?: it.text("code") }
    // Tries three message keys in turn; with none, status 500 gives "Serverfehler (500).", which
    // the else branch returns unchanged.
    val message = (error?.let {
        it.text("message") ?: it.text("msg") ?: it.text("error_description")
    } ?: "Serverfehler ($status).")
    // The first matching branch wins, so a 429 whose code is "invalid_credentials" reports wrong
    // credentials, not rate limiting.
    return when {
        code == "invalid_credentials" || message.contains("Invalid login credentials", ignoreCase = true) ->
            "E-Mail-Adresse oder Passwort ist falsch."
        code == "email_not_confirmed" || message.contains("Email not confirmed", ignoreCase = true) ->
            "Bestätige zuerst deine E-Mail-Adresse. Du kannst unten eine neue Bestätigung anfordern."
        code == "user_already_exists" || code == "email_exists" ->
            "Für diese E-Mail-Adresse gibt es bereits ein Konto. Melde dich an oder setze dein Passwort zurück."
        code == "otp_expired" || (message.contains("expired", ignoreCase = true) && message.contains("token", ignoreCase = true)) ->
            "Der Bestätigungscode oder Link ist abgelaufen. Fordere einen neuen an."
        code == "weak_password" ->
            "Das Passwort ist zu schwach. Verwende mindestens 8 Zeichen mit Buchstaben und Zahlen."
        code == "email_address_invalid" ->
            "Gib eine gültige E-Mail-Adresse ein."
        code == "email_address_not_authorized" ->
            "Der E-Mail-Versand ist für diese Adresse auf dem Server noch nicht freigeschaltet."
        code == "email_provider_disabled" ->
            "Die E-Mail-Anmeldung ist auf dem Server noch nicht freigeschaltet."
        code == "provider_disabled" ->
            "Dieser Anmeldeanbieter ist noch nicht eingerichtet."
        message.contains("Error sending", ignoreCase = true) ->
            "Die E-Mail konnte nicht versendet werden. Bitte versuche es später erneut."
        // Catches both status 429 and any code with the "over_" prefix, whatever the status.
        status == 429 || code?.startsWith("over_") == true ->
            "Zu viele Anfragen. Warte kurz, bevor du es erneut versuchst."
        message.contains("account banned", ignoreCase = true) ->
            "Dein Konto wurde gesperrt."
        message.contains("account muted", ignoreCase = true) ->
            "Dein Konto wurde vorübergehend stummgeschaltet."
        // A 401 only reaches this branch when no code or phrase above matched.
        status == 401 ->
            "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an."
        else -> message
    }
}

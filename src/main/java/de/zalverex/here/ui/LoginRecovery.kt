/*
 * Requests a password reset for the entered address, then switches the shared state into recovery
 * verification and posts a notice.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

internal suspend fun loginRecovery(
    model: HereViewModel,
    email: MutableState<String>,
    verificationEmail: MutableState<String?>,
    verificationType: MutableState<String>,
    verificationCode: MutableState<String>
) {
    model.repository.resetPassword(email.value)
    // Stored trimmed and lowercased, though the reset call received the raw input.
    verificationEmail.value = email.value
        .trim()
        .lowercase()
    verificationType.value = "recovery"
    verificationCode.value = ""
    model.notice = "Wenn ein Konto existiert, erhältst du einen Link und einen Code per E-Mail."
}

/*
 * Sends a fresh email for the pending verification, a new reset for recovery and a new
 * confirmation for any other type, then posts a notice.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

internal suspend fun resendLoginConfirmation(
    model: HereViewModel,
    address: String,
    verificationType: MutableState<String>
) {
    if (verificationType.value == "recovery") {
        model.repository.resetPassword(address)
    } else {
        model.repository.resendConfirmation(address)
    }
    model.notice = "Wenn die Adresse bestätigt werden kann, erhältst du eine neue E-Mail."
}

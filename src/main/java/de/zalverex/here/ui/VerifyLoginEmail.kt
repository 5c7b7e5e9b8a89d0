/*
 * Submits the entered code for the given address and verification type, switches to the returned
 * account and clears the verification fields and password.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

internal suspend fun verifyLoginEmail(
    model: HereViewModel,
    address: String,
    onDone: (() -> Unit)?,
    verificationEmail: MutableState<String?>,
    verificationType: MutableState<String>,
    verificationCode: MutableState<String>,
    password: MutableState<String>
) {
    val account = model.repository.verifyEmail(
        address,
        verificationCode.value,
        verificationType.value
    )
    model.switchAccount(account)
    model.recoveryRequested = verificationType.value == "recovery"
    // Clearing the address ends the pending verification that loginSubmit or loginRecovery
    // started.
    verificationEmail.value = null
    verificationCode.value = ""
    password.value = ""
    onDone?.invoke()
}

/*
 * Signs up or logs in with the entered credentials, depending on the signup flag. A signup that
 * returns no account stops and leaves the state waiting for a signup code. Otherwise the model
 * switches to the returned account and onDone runs.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

internal suspend fun loginSubmit(
    model: HereViewModel,
    onDone: (() -> Unit)?,
    signup: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    verificationEmail: MutableState<String?>,
    verificationType: MutableState<String>,
    verificationCode: MutableState<String>
) {
    if (signup.value) {
        val account = model.repository.signup(
            email.value,
            password.value
        )
        // No account yet: the address has to be confirmed with a code first
        if (account == null) {
            verificationEmail.value = email.value
                .trim()
                .lowercase()
            verificationType.value = "signup"
            verificationCode.value = ""
            return
        }
        model.switchAccount(account)
    } else {
        val account = model.repository.login(
            email.value,
            password.value
        )
        model.switchAccount(account)
    }
    // Not reached on the pending-signup path.
    onDone?.invoke()
}

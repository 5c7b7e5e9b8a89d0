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
    if (loginSignup(signup)) {
        val account = model.repository.signup(
            loginEmail(email),
            loginPassword(password)
        )
        // No account yet: the address has to be confirmed with a code first
        if (account == null) {
            setLoginVerificationEmail(
                verificationEmail,
                loginEmail(email)
                    .trim()
                    .lowercase()
            )
            setLoginVerificationType(
                verificationType,
                "signup"
            )
            // Clears any code left from an earlier attempt before the code prompt appears.
            setLoginVerificationCode(
                verificationCode,
                ""
            )
            // Returns early so onDone never runs until the code is verified.
            return
        }
        model.switchAccount(account)
    } else {
        val account = model.repository.login(
            loginEmail(email),
            loginPassword(password)
        )
        model.switchAccount(account)
    }
    // Runs only after an account is active, for both signup and login.
    onDone?.invoke()
}

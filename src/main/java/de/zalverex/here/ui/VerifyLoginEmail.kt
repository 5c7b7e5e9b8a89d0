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
        loginVerificationCode(verificationCode),
        loginVerificationType(verificationType)
    )
    model.switchAccount(account)
    // Must read the type before anything clears state; only "recovery" sets the flag.
    model.setRecoveryRequested(
        loginVerificationType(verificationType) == "recovery"
    )
    // A null address ends verification mode; the type is kept.
    setLoginVerificationEmail(
        verificationEmail,
        null
    )
    setLoginVerificationCode(
        verificationCode,
        ""
    )
    // Password is cleared after verification because recovery expects a new one.
    setLoginPassword(
        password,
        ""
    )
    onDone?.invoke()
}

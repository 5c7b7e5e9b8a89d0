package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

// One-line accessors for the state that the login and settings pieces share.
internal fun loginSignup(state: MutableState<Boolean>) = state.value
internal fun loginEmail(state: MutableState<String>) = state.value
internal fun loginPassword(state: MutableState<String>) = state.value
internal fun loginVerificationCode(state: MutableState<String>) = state.value
internal fun loginVerificationType(state: MutableState<String>) = state.value
internal fun readEmail(state: MutableState<String>) = state.value
internal fun readVerificationCode(state: MutableState<String>) = state.value
internal fun readVerificationType(state: MutableState<String>) = state.value
internal fun setLoginVerificationEmail(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setLoginVerificationType(state: MutableState<String>, value: String) { state.value = value }
internal fun setLoginVerificationCode(state: MutableState<String>, value: String) { state.value = value }
internal fun setLoginPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun writeVerificationEmail(state: MutableState<String?>, value: String?) { state.value = value }
internal fun writeVerificationType(state: MutableState<String>, value: String) { state.value = value }
internal fun writeVerificationCode(state: MutableState<String>, value: String) { state.value = value }
internal fun setSettingsValue(state: MutableState<String>, value: String) { state.value = value }
internal fun setEditField(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setLogout(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAvatar(state: MutableState<String?>, value: String?) { state.value = value }
internal fun <T> setImages(state: MutableState<List<T>>, value: List<T>) { state.value = value }

/** Confirms the code of the verification card. */
internal class VerifyCodeAction(
    private val model: HereViewModel,
    private val address: String,
    private val onDone: () -> Unit,
    private val code: MutableState<String>,
    private val type: MutableState<String>,
    private val email: MutableState<String?>,
    private val password: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() = verifyLoginEmail(model, address, onDone, email, type, code, password)
}

/** Sends the verification card's e-mail again, as a reset when the card is a recovery. */
internal class ResendAction(private val model: HereViewModel, private val address: String, private val type: MutableState<String>) : suspend () -> Unit {
    override suspend fun invoke() = resendLoginConfirmation(model, address, type)
}

/** Reads the account back from the server, so a guest whose e-mail is now confirmed becomes a full account. */
internal class AccountAction(private val model: HereViewModel) : suspend () -> Unit {
    override suspend fun invoke() { model.switchAccount(model.repository.checkAccount()) }
}

package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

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
    /**
     * Passes the fields in the order verifyLoginEmail takes them, which differs from the
     * constructor's.
     */
    override suspend fun invoke() = verifyLoginEmail(model, address, onDone, email, type, code, password)
}

/** Sends the verification card's e-mail again, as a reset when the card is a recovery. */
internal class ResendAction(private val model: HereViewModel, private val address: String, private val type: MutableState<String>) : suspend () -> Unit {
    override suspend fun invoke() = resendLoginConfirmation(model, address, type)
}

/** Reads the account back from the server, so a guest whose e-mail is now confirmed becomes a full account. */
internal class AccountAction(private val model: HereViewModel) : suspend () -> Unit {
    /**
     * A failing check throws to the caller; a successful one also clears the feed and selections
     * through switchAccount.
     */
    override suspend fun invoke() { model.switchAccount(model.repository.checkAccount()) }
}

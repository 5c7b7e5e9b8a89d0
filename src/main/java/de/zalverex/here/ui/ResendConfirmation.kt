/*
 * Asks the repository to resend the confirmation to the entered address, then switches the card
 * into signup verification for that address. The request gets the raw input, while the stored
 * email is trimmed and lowercased.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

private class ResendConfirmation(
  private val model: HereViewModel,
  private val emailState: MutableState<String>,
  private val verificationEmailState: MutableState<String?>,
  private val verificationTypeState: MutableState<String>,
  private val verificationCodeState: MutableState<String>,
) : suspend () -> Unit {
  override suspend fun invoke() {
    model.repository.resendConfirmation(emailState.value)
    verificationEmailState.value = emailState.value.trim().lowercase()
    verificationTypeState.value = "signup"
    verificationCodeState.value = ""
    model.notice = "Wenn die Adresse bestätigt werden kann, erhältst du eine neue E-Mail."
  }
}

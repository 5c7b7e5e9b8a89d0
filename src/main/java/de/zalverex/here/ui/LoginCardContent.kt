/*
 * Builds the body of an email verification card: a heading picked by verification type,
 * instructions naming the address, a code field and three buttons. Confirm and resend pass action
 * objects to the shared task, and every button is disabled while it is busy. All card state sits
 * in MutableState holders owned by the caller.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import de.zalverex.here.HereViewModel

internal class LoginCardContent(
  private val address: String,
  private val verificationCodeState: MutableState<String>,
  private val task: ScreenTask,
  private val model: HereViewModel,
  private val verificationTypeState: MutableState<String>,
  private val verificationEmailState: MutableState<String?>,
  private val passwordState: MutableState<String>,
  private val onDone: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(it: ColumnScope) {
    // Only "recovery" selects the reset heading; any other type, such as "signup", gets the
    // confirmation heading.
    Text(
      text = if (verificationTypeState.value == "recovery") {
        "Passwort zurücksetzen"
      } else {
        "E-Mail bestätigen"
      },
      color = Color.Unspecified,
      fontWeight = FontWeight.Bold,
    )
    Text(
      text = "Öffne den Link aus der E-Mail an $address auf diesem Gerät oder gib hier den Bestätigungscode ein.",
      color = Color.Unspecified,
    )
    val code = verificationCodeState.value
    Field(
      value = code,
      onValueChange = { verificationCodeState.value = it },
      label = "Code aus der E-Mail",
    )
    // The button also needs a non-blank code, so a code of only spaces keeps it disabled.
    PrimaryButton(
      text = "Code bestätigen",
      enabled = !task.busy && code.isNotBlank(),
      onClick = {
        task.run(VerifyCodeAction(
          model,
          address,
          onDone,
          verificationCodeState,
          verificationTypeState,
          verificationEmailState,
          passwordState,
        ))
      },
    )
    TextButton(
      onClick = { task.run(ResendAction(model, address, verificationTypeState)) },
      enabled = !task.busy,
      content = { Text("Code erneut senden") },
    )
    // Back clears only the verification email and code; the type and password states keep their
    // values.
    TextButton(
      onClick = {
        verificationEmailState.value = null
        verificationCodeState.value = ""
      },
      enabled = !task.busy,
      content = { Text("Zurück") },
    )
  }
}

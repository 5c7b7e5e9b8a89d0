/*
 * Renders the account part of a settings card in a column scope supplied by the caller, branching
 * on whether the current account is a guest. The buttons do not change the account themselves:
 * they write shared mutable state (value, edit, logout) for the caller to observe, start an
 * AccountAction through the screen task, or navigate by route name. The email, passkey and logout
 * buttons are disabled while task.busy is true.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import de.zalverex.here.HereViewModel

internal class SettingsCardContent(
    private val model: HereViewModel,
    private val value: MutableState<String>,
    private val task: ScreenTask,
    private val navigate: (String) -> Unit,
    private val edit: MutableState<String?>,
    private val logout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(cardBlock: ColumnScope) {
        with(cardBlock) {
            Text(text = "Konto", fontWeight = FontWeight.Bold)
            // A null account takes the non-guest branch, and with no email either it shows the
            // generic signed-in text.
            Text(
                text = if (model.account?.guest == true) {
                    "Gastkonto auf diesem Gerät"
                } else {
                    model.account?.email ?: "Angemeldet"
                },
            )
            if (model.account?.guest == true) {
                // Clears the shared input before setting the edit mode, so the email editor starts
                // empty.
                TextButton(
                    onClick = {
                        value.value = ""
                        edit.value = "email"
                    },
                    content = { Text("E-Mail hinzufügen") },
                    enabled = !task.busy,
                )
                TextButton(
                    onClick = { task.run(AccountAction(model)) },
                    content = { Text("Passkey hinzufügen") },
                    enabled = !task.busy,
                )
                // Unlike the other guest buttons, this one stays enabled while a task runs.
                TextButton(
                    onClick = { navigate("login") },
                    content = { Text("Vorhandenes Konto nutzen") },
                )
                Text(
                    text = "Beim Sichern bleiben deine Beiträge und Clans erhalten. Beim Wechsel zu einem anderen Konto bleiben die Gastdaten separat; nach dem Abmelden kehrst du zu ihnen zurück.",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                TextButton(
                    onClick = {
                        value.value = ""
                        edit.value = "password"
                    },
                    content = { Text("Passwort ändern") },
                )
                // Only sets the logout flag, and no sign-out happens in this method.
                TextButton(
                    onClick = { logout.value = true },
                    content = { Text("Abmelden") },
                    enabled = !task.busy,
                )
            }
        }
    }
}

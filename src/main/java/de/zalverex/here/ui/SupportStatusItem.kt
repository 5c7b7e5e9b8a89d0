/*
 * Renders the support list header: a status-dependent subtitle, any current error, and a button
 * that requests closing the ticket by setting the shared close flag.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SupportStatusItem(
    private val status: String?,
    private val active: Boolean,
    private val task: ScreenTask,
    private val error: MutableState<String?>,
    private val close: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A null or unrecognized status falls back to the prompt to describe the request.
        val statusTitle = when (status) {
            "open" -> "Support-Chat geöffnet"
            "pending" -> "Deine Anfrage wartet auf das Support-Team."
            "closing" -> "Das Ticket wird geschlossen."
            "closed" -> "Ticket abgeschlossen. Du kannst eine neue Anfrage öffnen."
            else -> "Beschreibe kurz dein Anliegen."
        }

        Heading("Wir sind für dich da.", statusTitle)

        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Hidden while the ticket is already closing, and disabled while task.busy is true.
        if (active && status != "closing") {
            TextButton(onClick = { close.value = true }, enabled = !task.busy) {
                Text("Ticket schließen")
            }
        }
    }
}

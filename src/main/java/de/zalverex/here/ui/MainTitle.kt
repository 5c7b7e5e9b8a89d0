/*
 * Chooses the top bar title from the current route: tab routes show the wordmark, other known
 * routes map to fixed German titles, and unknown or null routes fall back to the account title.
 */
package de.zalverex.here.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import de.zalverex.here.HereViewModel

internal class MainTitle(
  private val tabs: List<String>,
  private val route: String?,
  private val model: HereViewModel,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    if (route in tabs) {
      Wordmark()
    } else {
      // For "chat", the selected friend's name is used when one is set.
      Text(
        text = when (route) {
          "compose" -> "Hier posten"
          "affiliate" -> "Empfehlungen"
          "progress" -> "Deine Missionen"
          "friend-invite" -> "Freunde finden"
          "chat" -> model.selectedFriend?.name ?: "Privater Chat"
          "security" -> "Chat-Sicherheit"
          "support" -> "Support"
          "post" -> "Antworten"
          else -> "Konto"
        },
        color = Color.Unspecified,
      )
    }
  }
}

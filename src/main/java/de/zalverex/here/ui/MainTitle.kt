package de.zalverex.here.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import de.zalverex.here.HereViewModel
import kotlin.jvm.functions.Function2

private class MainTitle(
  private val tabs: List<String>,
  private val route: String?,
  private val model: HereViewModel,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(`$composer`: Composer?, `$changed`: Int) {
    // Tab routes show the wordmark. A null route is not in tabs, so it falls through to the text
    // title.
    if (route in tabs) {
      Wordmark()
    } else {
      Text(
        text = when (route) {
          "compose" -> "Hier posten"
          "affiliate" -> "Empfehlungen"
          "progress" -> "Deine Missionen"
          "friend-invite" -> "Freunde finden"
          "chat" -> model.getSelectedFriend()?.name ?: "Privater Chat"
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

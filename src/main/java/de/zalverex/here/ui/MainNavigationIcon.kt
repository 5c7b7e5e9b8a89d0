package de.zalverex.here.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function2

private class MainNavigationIcon(
  private val tabs: List<String>,
  private val route: String?,
  private val nav: NavHostController,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(`$composer`: Composer?, `$changed`: Int) {
    // The back button is shown only off the main tabs, so popping never leaves a tab root. A null
    // route also shows it.
    if (route !in tabs) {
      IconButton(
        onClick = { nav.popBackStack() },
        content = `ComposableSingletons$HereAppKt`.`lambda$-531043366`,
      )
    }
  }
}

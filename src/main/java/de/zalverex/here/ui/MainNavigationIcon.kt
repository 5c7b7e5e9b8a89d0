/*
 * Shows a back arrow in the top bar only when the current route is not one of the tab routes, and
 * pressing it pops the navigation back stack. A null route also counts as not a tab, so it gets
 * the arrow.
 */
package de.zalverex.here.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class MainNavigationIcon(
  private val tabs: List<String>,
  private val route: String?,
  private val nav: NavHostController,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    if (route !in tabs) {
      IconButton(
        onClick = { nav.popBackStack() },
        content = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Zurück") },
      )
    }
  }
}

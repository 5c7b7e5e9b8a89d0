/*
 * Draws the icon at the given index, with the label at the same index as its description; both
 * lists need that index, or indexing throws.
 */
package de.zalverex.here.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

internal class MainTabIcon(
  private val icons: List<ImageVector>,
  private val index: Int,
  private val labels: List<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(
      imageVector = icons[index],
      contentDescription = labels[index],
    )
  }
}

package de.zalverex.here.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.jvm.functions.Function2

private class MainTabIcon(
  private val icons: List<ImageVector>,
  private val index: Int,
  private val labels: List<String>,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(`$composer`: Composer?, `$changed`: Int) {
    // icons and labels are indexed together, so both need an entry at every index used, or the
    // lookup throws.
    Icon(
      imageVector = icons[index],
      contentDescription = labels[index],
    )
  }
}

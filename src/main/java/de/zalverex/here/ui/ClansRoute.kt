/*
 * Connects the clans destination to ClansScreen with only the shared view model; the back stack
 * entry is ignored.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.zalverex.here.HereViewModel

internal class ClansRoute(
    private val model: HereViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        ClansScreen(model)
    }
}

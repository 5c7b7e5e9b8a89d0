/*
 * Shows ComposerScreen with the shared view model and a callback that pops the back stack, so
 * finishing returns to the previous destination.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zalverex.here.HereViewModel

internal class ComposerRoute(
    private val model: HereViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        ComposerScreen(model) { nav.popBackStack() }
    }
}

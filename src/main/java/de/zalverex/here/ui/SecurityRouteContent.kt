/*
 * Binds one view model to a callable that renders the security screen for a navigation route.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.zalverex.here.HereViewModel

class SecurityRouteContent(private val model: HereViewModel) {

    /**
     * Operator invoke lets instances be called directly; scope and entry go unused.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SecurityScreen(model)
    }
}

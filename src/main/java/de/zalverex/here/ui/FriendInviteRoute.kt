/*
 * Connects the friend invite destination to FriendInviteScreen with only the shared view model; no
 * navigation callback is passed.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import de.zalverex.here.HereViewModel

internal class FriendInviteRoute(
    private val model: HereViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        FriendInviteScreen(model)
    }
}

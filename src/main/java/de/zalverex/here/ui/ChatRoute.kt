/*
 * Shows the chat for the friend held as selectedFriend in the shared view model, and passes
 * callbacks that push the "security" and "progress" routes.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zalverex.here.HereViewModel

internal class ChatRoute(
    private val model: HereViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val friend = model.selectedFriend
        // The friend comes from the view model rather than from a route argument, so a null
        // selection shows MissingSelection, which pops this entry.
        if (friend != null) {
            ChatScreen(
                model,
                friend,
                { nav.navigate("security") },
                { nav.navigate("progress") },
            )
        } else {
            MissingSelection { nav.popBackStack() }
        }
    }
}

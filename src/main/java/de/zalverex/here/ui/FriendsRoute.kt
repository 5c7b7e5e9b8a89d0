/*
 * Shows FriendsScreen with four callbacks: one opens a chat, and the others push "friend-invite",
 * "security" and "progress".
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zalverex.here.HereViewModel

internal class FriendsRoute(
    private val model: HereViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        FriendsScreen(
            model,
            { friend ->
                model.selectedFriend = friend
                nav.navigate("chat")
            },
            { nav.navigate("friend-invite") },
            { nav.navigate("security") },
            { nav.navigate("progress") },
        )
    }
}

/*
 * Shows the post held as selectedPost in the shared view model, which FeedRoute sets before it
 * navigates here.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zalverex.here.HereViewModel

internal class PostRoute(
    private val model: HereViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        val post = model.selectedPost
        // Both branches pop the back stack, so leaving a post or an empty selection returns to the
        // previous screen.
        if (post != null) PostScreen(model, post) { nav.popBackStack() }
        else MissingSelection { nav.popBackStack() }
    }
}

/*
 * Shows FeedScreen with an own flag fixed at construction, so this same route class can be
 * registered with either value.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import de.zalverex.here.HereViewModel

internal class FeedRoute(
    private val model: HereViewModel,
    private val nav: NavHostController,
    private val own: Boolean,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        FeedScreen(model, own, { post ->
            model.selectedPost = post
            nav.navigate("post")
        }) { nav.navigate("compose") }
    }
}

/*
 * Suspend action that refreshes the feed and only afterwards calls done.
 */
package de.zalverex.here.ui

import de.zalverex.here.HereViewModel

internal class RefreshThenDone(private val model: HereViewModel, private val done: ()->Unit) : suspend () -> Unit { override suspend operator fun invoke() { model.refreshFeed(); done() } }

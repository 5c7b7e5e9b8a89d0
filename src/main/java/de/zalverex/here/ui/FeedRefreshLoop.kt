package de.zalverex.here.ui

import de.zalverex.here.HereViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FeedRefreshLoop(
  private val model: HereViewModel,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Refresh the feed periodically; after a failure wait longer before the next attempt.
    while (true) {
	try {
	model.refreshFeed()
	} catch (error: CancellationException) {
	throw error
	} catch (error: Exception) {
	model.notice = error.message
	delay(30000L)
	}
	// After a failure the total wait is 30 s plus 15 s, so 45 s, instead of 15 s.
	delay(15000L)
    }
  }
}

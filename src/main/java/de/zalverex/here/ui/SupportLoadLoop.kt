/*
 * Polls the support data in a loop, reporting load failures through the shared error state instead
 * of ending the loop.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// Reloads the support chat every 8 seconds until the coroutine is cancelled.
private suspend fun supportLoadLoop(
    model: HereViewModel,
    imageUrls: MutableState<Map<String, Pair<Long, String>>>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    while (true) {
        try {
            load(model, imageUrls, rows, error)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the loop rather than being stored as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message
        }

        delay(8_000)
    }
}

/*
 * Sends the typed text and compressed images, then clears both inputs and reloads the support
 * data.
 */
package de.zalverex.here.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import org.json.JSONObject

private suspend fun sendSupportMessage(
    model: HereViewModel,
    active: Boolean,
    ticket: JSONObject?,
    context: Context,
    input: MutableState<String>,
    images: MutableState<List<Uri>>,
    imageUrls: MutableState<Map<String, Pair<Long, String>>>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // The ticket id is passed only when active is true; otherwise null.
    model.repository.supportSend(
        ticketId = if (active) ticket?.getString("ticket_id") else null,
        message = input.value,
        images = compressImages(context, images.value)
    )
    // Inputs clear only after a successful send, so failures keep them.
    input.value = ""
    images.value = emptyList()
    load(model, imageUrls, rows, error)
}

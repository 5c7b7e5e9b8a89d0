/*
 * Closes the given ticket through a repository RPC, then resets the close flag and reloads the
 * support data.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.json
import org.json.JSONObject

private suspend fun CloseSupportTicket(
    model: HereViewModel,
    ticket: JSONObject?,
    close: MutableState<Boolean>,
    imageUrls: MutableState<Map<String, Pair<Long, String>>>,
    rows: MutableState<List<JSONObject>>,
    error: MutableState<String?>
) {
    // A null ticket throws here, before any RPC is sent.
    val result = model.repository.rpc(
        "close_support_ticket",
        json("target_ticket_id" to requireNotNull(ticket).getString("ticket_id"))
    )
    // Anything but a literal true throws, leaving close unchanged.
    if (result != true) {
        kotlin.error("Das Ticket ist bereits geschlossen.")
    }
    close.value = false
    load(model, imageUrls, rows, error)
}

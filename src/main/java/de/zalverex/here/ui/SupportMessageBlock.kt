/*
 * Renders one support chat message inside a column: sender label, body text, attached images and
 * relative age. Image paths are resolved through the shared imageUrls map, using the string in the
 * second slot of each entry.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import de.zalverex.here.data.ageLabel
import de.zalverex.here.data.array
import de.zalverex.here.data.parseInstant
import de.zalverex.here.data.strings
import de.zalverex.here.data.text
import org.json.JSONObject

private class SupportMessageBlock(
    private val row: JSONObject,
    private val imageUrls: MutableState<Map<String, Pair<Long, String>>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val sender = row.text("message_sender")
        // Unknown or missing senders fall back to "HERE"; staff messages without a name show "HERE
        // Support".
        val senderName = when (sender) {
            "user" -> "Du"
            "staff" -> row.text("message_staff_name") ?: "HERE Support"
            else -> "HERE"
        }

        Text(senderName, fontWeight = FontWeight.Bold)
        Text(row.text("message_body").orEmpty())
        // Paths missing from imageUrls are dropped rather than shown as empty.
        MediaStrip(row.array("image_paths").strings().mapNotNull { imageUrls.value[it]?.second })
        row.text("message_created_at")?.let {
            Text(ageLabel(parseInstant(it)), style = MaterialTheme.typography.labelSmall)
        }
    }
}

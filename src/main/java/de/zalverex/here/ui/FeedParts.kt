/*
 * Compose pieces for the location feed and a post's thread, plus suspend helpers that reload
 * replies, report content and block a user. The composables only read model and call back. The
 * helpers write their results into MutableState holders owned by the caller and into model.notice.
 * Each helper stops at the first failing repository call and lets the exception propagate, so its
 * later steps run only after success.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Post
import de.zalverex.here.data.Reply
import de.zalverex.here.data.ageLabel
import de.zalverex.here.data.categories
import de.zalverex.here.data.json

@Composable internal fun FeedHeader(own: Boolean, model: HereViewModel, locate: () -> Unit) = Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Heading(if (own) "Deine Beiträge" else "In deiner Nähe", if (own) "Was du gerade teilst." else "Was Menschen um dich herum posten.")
    if (!own) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Radius values are in metres. A chip is selected only when model.radius equals its value
        // exactly, and tapping it writes that value to model.radius.
        listOf(1000 to "1 km", 5000 to "5 km", 20000 to "20 km").forEach { (meters, label) -> FilterChip(model.radius == meters, { model.radius = meters }, { Text(label) }) }
        TextButton(locate) { Text("Standort aktualisieren") }
    }
}

@Composable internal fun FeedLocationNotice(model: HereViewModel, requested: Boolean, locate: () -> Unit) =
    EmptyState("Wo bist du gerade?", if (requested) "Gib den ungefähren Standort in den App-Einstellungen frei." else "HERE braucht deinen ungefähren Standort, um Beiträge in deiner Nähe zu zeigen.") {
        TextButton(locate, enabled = !model.feedBusy) { Text("Standort freigeben") }
    }

@Composable internal fun FeedEmptyState(own: Boolean) =
    if (own) EmptyState("Noch nichts geteilt", "Deine aktiven Beiträge erscheinen hier.") else EmptyState("Gerade ist es ruhig", "Sei die erste Person, die hier etwas postet.")

@Composable internal fun FeedPostItem(post: Post, open: (Post) -> Unit) =
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { open(post) }) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { PostCard(post) } }

@Composable internal fun PostCard(post: Post) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(post.avatar, post.name, 36)
        Column {
            Text(post.name, fontWeight = FontWeight.Bold)
            // listOfNotNull drops missing parts, and a category key with no entry in categories is
            // shown as the raw key. Example: a post 250 m away with no category shows the age
            // label and "~250 m" joined by " · ".
            Text(listOfNotNull(ageLabel(post.createdAt), "~${post.distance} m", post.category?.let { categories[it] ?: it }).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Text(post.body)
    if (post.images.isNotEmpty()) MediaStrip(post.images)
    // Only exactly one reply uses the singular; zero gives "0 Antworten".
    Text(if (post.replies == 1) "1 Antwort" else "${post.replies} Antworten", style = MaterialTheme.typography.bodySmall)
}

@Composable internal fun ReplyItem(reply: Reply, safety: MutableState<Triple<String, String, String>?>) = Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(reply.avatar, reply.name, 28)
        Text(reply.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        TextButton(ReplySafetyClick(reply, safety)) { Text("Melden") }
    }
    Text(reply.body)
    Text(ageLabel(reply.createdAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Loads the thread's replies again. */
internal suspend fun reload(model: HereViewModel, post: Post, replies: MutableState<List<Reply>>, loading: MutableState<Boolean>) {
    loading.value = true
    // finally clears the loading flag even when the fetch throws; in that case replies keep their
    // previous value and the exception reaches the caller.
    try { replies.value = model.repository.replies(post.id) } finally { loading.value = false }
}

/** Reports a post or a reply with the chosen reason, then closes the dialog. */
internal suspend fun reportContent(model: HereViewModel, type: String, id: String, dismiss: () -> Unit, reason: MutableState<String>) {
    // reason is read when the call runs. dismiss and the thank-you notice follow only if the RPC
    // returns, so a failure leaves the dialog open.
    model.repository.rpc("report_content", json("target_type" to type, "target_id" to id, "report_reason" to reason.value))
    dismiss()
    model.notice = "Danke. Wir prüfen die Meldung."
}

/** Blocks the author; [blocked] then refreshes the feed and leaves the thread. */
internal suspend fun blockUser(model: HereViewModel, user: String, dismiss: () -> Unit, blocked: () -> Unit) {
    // If block throws, the dialog stays open and blocked is not called.
    model.repository.block(user)
    dismiss()
    blocked()
}

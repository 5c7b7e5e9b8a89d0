/*
 * Renders the header of a post thread: the card, an action row, an expiry notice and the
 * reply-list status. Delete and report only write the del or safety state, which other code reads
 * to open its dialogs, while refresh hands reload to task.run. The progress bar and the empty-list
 * text both depend on task.busy, so they switch together when the task starts or ends.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Post
import de.zalverex.here.data.Reply
import java.time.Instant

// Header item of the post thread: the post itself, its actions and the reply list status.
@Composable internal fun PostItem(post: Post, task: ScreenTask, model: HereViewModel, del: MutableState<Boolean>, safety: MutableState<Triple<String,String,String>?>, replies: MutableState<List<Reply>>, loadingReplies: MutableState<Boolean>) {
    // Read once per composition; it disables refresh and gates both status lines below.
    val busy = task.busy
    PostCard(post)
    Row {
        // Own posts get delete, which only raises the del flag; other posts get report/block with
        // kind, post id and author id.
        if (post.own) TextButton(onClick={ del.value=true }) { Text("Beitrag löschen", color=MaterialTheme.colorScheme.error) }
        else TextButton(onClick={ safety.value=Triple("post",post.id,post.authorId) }) { Text("Melden / Blocken") }
        Spacer(Modifier.weight(1f))
        // Disabled while busy, so this button cannot start a second reload.
        TextButton(onClick={ task.run { reload(model, post, replies, loadingReplies) } }, enabled = !busy) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(4.dp)); Text("Aktualisieren") }
    }
    HorizontalDivider()
    // An expiresAt equal to now already counts as expired; the check runs only when this item
    // recomposes.
    if (post.expiresAt <= Instant.now()) Text("Dieser Beitrag ist abgelaufen.", Modifier.padding(vertical=16.dp), color=MaterialTheme.colorScheme.error)
    // Progress needs both flags, and the empty text hides while busy, so an empty list shows
    // nothing until the task ends.
    if (loadingReplies.value && busy) LinearProgressIndicator(Modifier.fillMaxWidth()) ; if (replies.value.isEmpty() && !busy) Text("Noch keine Antworten. Antworte kurz und hilfreich.", Modifier.padding(vertical=28.dp))
}

/*
 * Compose screens for a location-based feed: the feed list, a composer for new posts, a post
 * detail view with replies, and a dialog for reporting or blocking. Every screen reads and writes
 * the shared HereViewModel. Long-running work goes through a task object from rememberTask, whose
 * busy flag disables buttons while work runs. FeedScreen asks for coarse location before the model
 * can locate and before posting is enabled. PostScreen loads replies on entry, appends replies,
 * deletes the post, and opens SafetyDialog, which reports content or blocks a user and then
 * refreshes the model.
 */
package de.zalverex.here.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Post
import de.zalverex.here.data.Reply
import de.zalverex.here.data.categories
import de.zalverex.here.data.reportReasons
import java.time.Instant

@Composable
fun FeedScreen(
    model: HereViewModel,
    own: Boolean,
    open: (Post) -> Unit,
    compose: () -> Unit,
) {
    val context = LocalContext.current
    // Becomes true once the user denies the location request, so FeedLocationNotice can change its
    // wording. rememberSaveable keeps it across configuration changes.
    var requested by rememberSaveable { mutableStateOf(false) }
    // On a grant the model locates right away. On a denial a notice points the user to the app
    // settings, since the system may not show the prompt again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.locate() else {
            requested = true
            model.notice = "Du kannst den ungefähren Standort in den App-Einstellungen freigeben."
        }
    }

    // Locates right away if coarse location is granted, otherwise asks for it first.
    fun locate() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) model.locate() else permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    // The own flag picks the user's activity list instead of the public posts. That one list feeds
    // both the empty-state check and the items below.
    val posts = if (own) model.activity else model.posts
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            item {
                FeedHeader(own, model) { locate() }
            }
            // The location notice appears only in the public feed before a location is known, and
            // it replaces the empty state. The empty state waits until feedBusy is false, so a
            // feed that is still loading is not shown as empty.
            if (!own && model.location == null) {
                item {
                    FeedLocationNotice(model, requested) { locate() }
                }
            } else if (posts.isEmpty() && !model.feedBusy) {
                item { FeedEmptyState(own) }
            }
            // Keys are post ids, so rows keep their identity across reloads. LazyColumn requires
            // the keys to be unique.
            items(posts.size, key = { posts[it].id }) { index ->
                FeedPostItem(posts[index], open)
            }
        }
        // Posting stays disabled until the model has a location.
        PrimaryButton("+  Hier etwas posten", model.location != null, compose)
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
fun ComposerScreen(model: HereViewModel, done: () -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // The default of 60 matches the "1 Std." chip, so one chip is always selected at the start.
    var minutes by rememberSaveable { mutableIntStateOf(60) }
    var ai by rememberSaveable { mutableStateOf(false) }
    // This uses plain remember, so the chosen images last only while the composable stays in the
    // composition and are not saved like the fields above.
    val images = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val context = LocalContext.current
    val task = rememberTask(model)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Heading("Was passiert gerade?", "Ein kurzer Moment aus deiner Umgebung.")
        Field("Dein Beitrag", text, { text = it }, multiline = true)
        // Code points are counted rather than UTF-16 chars, so an emoji counts as one. For
        // example, "hi😀" has length 4 but a count of 3.
        Text(
            "${text.codePointCount(0, text.length)}/280",
            color = if (text.codePointCount(0, text.length) > 280) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Attachments(images.value) { images.value = it }
        Text("Kategorie · optional", style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the selected chip sets the category back to null, which keeps the category
            // optional.
            categories.forEach { (key, label) ->
                FilterChip(
                    selected = category == key,
                    onClick = { category = if (category == key) null else key },
                    label = { Text(label) },
                )
            }
        }
        Text("Verschwindet nach", style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip pairs a value in minutes with its label. Because minutes holds a single
            // value, only one chip is ever selected.
            listOf(30 to "30 Min.", 60 to "1 Std.", 180 to "3 Std.", 360 to "6 Std.")
                .forEach { (value, label) ->
                    FilterChip(minutes == value, { minutes = value }, { Text(label) })
                }
        }
        CardBlock {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("KI-Antworten erlauben", Modifier.weight(1f))
                Switch(ai, { ai = it })
            }
            Text(
                "Wenn aktiviert, wird nur dein Beitragstext an Google Gemini gesendet. " +
                    "Dein Standort bleibt auf dem HERE-Server.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Dein Beitrag wird einem groben Gebiet von etwa 1 km zugeordnet.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The enable rule is the same one that colours the counter: not busy, not blank, and at
        // most 280 code points. The done callback is passed to sendPost, which decides when to
        // leave the screen.
        PrimaryButton(
            if (task.busy) "Wird gepostet …" else "Hier posten",
            !task.busy && text.isNotBlank() && text.codePointCount(0, text.length) <= 280,
        ) { task.run { model.sendPost(text, category, minutes, ai, images.value, context, done) } }
    }
}

@Composable
fun PostScreen(model: HereViewModel, post: Post, done: () -> Unit) {
    // These are held as MutableState objects, not delegates, so PostItem, SubmitReply and the
    // dialogs can write them directly.
    val replies = remember { mutableStateOf<List<Reply>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val draft = rememberSaveable { mutableStateOf("") }
    // The text is delegated to draft, so the text field and SubmitReply share the same state
    // object.
    var text by draft
    val safety = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val delete = remember { mutableStateOf(false) }
    val task = rememberTask(model)

    // The loading flag is cleared only after the repository call returns, so a failed fetch leaves
    // it true.
    suspend fun reload() {
        replies.value = model.repository.replies(post.id)
        loading.value = false
    }

    // The effect is keyed on post.id, so it reruns when a different post is shown. Running it
    // through the task makes the first load count as busy.
    LaunchedEffect(post.id) { task.run { reload() } }
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(Modifier.weight(1f).padding(horizontal = 20.dp)) {
            item {
                PostItem(post, task, model, delete, safety, replies, loading)
            }
            items(replies.value.size, key = { replies.value[it].id }) { index ->
                ReplyItem(replies.value[index], safety)
            }
        }
        Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            OutlinedTextField(
                text,
                { text = it },
                Modifier.weight(1f),
                placeholder = { Text("Antwort") },
                maxLines = 4,
            )
            IconButton(
                {
                    task.run {
                        // A SubmitReply is built with the shared draft, replies and loading
                        // states, then invoked at once inside the task.
                        SubmitReply(model, post, draft, replies, loading)()
                    }
                },
                enabled = !task.busy &&
                    text.isNotBlank() &&
                    text.codePointCount(0, text.length) <= 280 &&
                    post.expiresAt > Instant.now(),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, "Senden")
            }
        }
    }
    // A non-null triple of type, id and user opens the dialog. Dismissing it sets the triple back
    // to null.
    safety.value?.let { (type, id, user) ->
        SafetyDialog(
            model,
            type,
            id,
            user,
            { safety.value = null },
        ) { model.task { RefreshThenDone(model, done)() } }
    }
    if (delete.value) ConfirmDialog(
        "Beitrag löschen?",
        "Der Beitrag und alle Antworten werden entfernt.",
        { delete.value = false },
    ) {
        // Deletion runs only after the user confirms, and DeletePost receives done so it can leave
        // the screen.
        task.run(DeletePost(model, post, done))
    }
}

@Composable
fun SafetyDialog(
    model: HereViewModel,
    type: String,
    id: String,
    user: String,
    dismiss: () -> Unit,
    blocked: () -> Unit,
) {
    // The first report reason is preselected. reportReasons must not be empty, because first()
    // throws on an empty list.
    val reason = remember { mutableStateOf(reportReasons.first()) }
    val blockConfirm = remember { mutableStateOf(false) }
    val task = rememberTask(model)
    // Melden sends the report with the selected reason. The button is disabled while the shared
    // task is busy, so it cannot be sent twice.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                { task.run { reportContent(model, type, id, dismiss, reason) } },
                enabled = !task.busy,
            ) { Text("Melden") }
        },
        dismissButton = { TextButton(dismiss) { Text("Abbrechen") } },
        title = { Text("Inhalt melden") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                reportReasons.forEach { value ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason.value == value, { reason.value = value })
                        Text(value)
                    }
                }
                TextButton({ blockConfirm.value = true }) { Text("Nutzer blockieren") }
            }
        },
    )
    // Blocking needs a second confirmation shown over the report dialog. blockUser receives both
    // dismiss and blocked, which lets it close the dialog and trigger the caller's refresh.
    if (blockConfirm.value) ConfirmDialog(
        "Nutzer blockieren?",
        "Die Inhalte dieser Person werden ausgeblendet.",
        { blockConfirm.value = false },
    ) { task.run { blockUser(model, user, dismiss, blocked) } }
}

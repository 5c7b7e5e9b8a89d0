/*
 * Screens for friends and encrypted chats: the friend list, adding a friend by code, a chat with
 * one friend, and the chat security page with its safety and recovery codes. Each screen takes a
 * task from rememberTask, runs repository calls through task.run and disables its buttons while
 * task.busy is set. A friend invite travels through model.pendingInvite: FriendsScreen only
 * navigates when it sees one, and FriendInviteScreen copies the code into its field and clears it.
 * Loads are keyed on model.sessionVersion, so they run again when it changes.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Friend
import de.zalverex.here.data.Invite
import de.zalverex.here.data.Message
import de.zalverex.here.data.json
import de.zalverex.here.data.reportReasons
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

@Composable fun FriendsScreen(model: HereViewModel, openChat: (Friend) -> Unit, invite: () -> Unit, security: () -> Unit, progress: () -> Unit) {
    // friends stays null until the first load returns, which keeps the empty state hidden while
    // loading.
    val task = rememberTask(model); var friends by remember { mutableStateOf<List<Friend>?>(null) }
    suspend fun load() { friends = model.repository.friends() }
    // The list comes first; prepareChat registers this device's chat keys or explains how to restore them.
    LaunchedEffect(model.sessionVersion) { task.run { load(); model.repository.prepareChat() } }
    // A friend link is handed on to the invite screen, which fills its field and clears it.
    LaunchedEffect(model.pendingInvite) { if (model.pendingInvite?.kind == "friend") invite() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), contentPadding = PaddingValues(vertical = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Heading("Freunde", "Private Chats, Ende-zu-Ende verschlüsselt.") }
        item {
            PrimaryButton("Freund hinzufügen", onClick = invite)
            Row { TextButton(security) { Text("Chat-Sicherheit") }; TextButton(progress) { Text("Missionen") } }
        }
        // Shown only for a loaded, empty list; null means not loaded yet and shows neither this
        // nor any rows.
        if (friends?.isEmpty() == true) item { EmptyState("Noch keine Freunde", "Teile deinen Freundescode oder füge jemanden hinzu.") }
        // Keyed by friendship id, so rows keep their identity when the list is reloaded.
        items(friends.orEmpty(), key = { it.id }) { friend ->
            val pending = friend.status == "pending"; val accepted = friend.status == "accepted"
            // Only accepted friendships open a chat; pending rows are not clickable.
            Card(Modifier.fillMaxWidth().then(if (accepted) Modifier.clickable { openChat(friend) } else Modifier)) {
                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(friend.avatar, friend.name, 44)
                    Text(friend.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Cases are checked in order. An incoming request gets an accept button, an
                    // outgoing one gets a label, and an accepted friend with unread messages gets
                    // a badge with the count. Anything else shows nothing on the right.
                    when {
                        // After accepting, the whole list is reloaded, so this row's status
                        // changes and it becomes clickable.
                        pending && friend.incoming -> Button({ task.run { model.repository.rpc("accept_friend_request", json("target_friendship" to friend.id)); load() } }, enabled = !task.busy) { Text("Annehmen") }
                        pending -> Text("Angefragt", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        accepted && friend.unread > 0 -> Badge { Text("${friend.unread}") }
                    }
                }
            }
        }
    }
}

@Composable fun FriendInviteScreen(model: HereViewModel) {
    val task = rememberTask(model); val context = LocalContext.current
    var own by remember { mutableStateOf<String?>(null) }; var input by rememberSaveable { mutableStateOf("") }
    // A result that is not a String leaves own null, which hides the code and disables sharing.
    LaunchedEffect(model.sessionVersion) { task.run { own = model.repository.rpc("get_my_friend_code") as? String } }
    // Consumes the invite: the code goes into the field and pendingInvite is set to null, so it is
    // applied once.
    LaunchedEffect(model.pendingInvite) { model.pendingInvite?.takeIf { it.kind == "friend" }?.let { input = it.code; model.pendingInvite = null } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Heading("Freund hinzufügen", "Tauscht eure Freundescodes aus.")
        CardBlock {
            Text("Dein Freundescode", fontWeight = FontWeight.Bold)
            own?.let { SelectionContainer { Text(it, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) } }
            // Shares the invite link built from the code rather than the bare code.
            PrimaryButton("Code teilen", own != null) { own?.let { share(context, Invite("friend", it).url) } }
        }
        CardBlock {
            Field("Freundescode oder Link", input, { input = it })
            PrimaryButton("Hinzufügen", !task.busy && input.isNotBlank()) {
                // friendCode turns the typed code or link into a code, or gives null; null only
                // shows a notice and sends nothing.
                val code = Invite.friendCode(input)
                if (code == null) model.notice = "Gib einen gültigen Freundescode ein."
                else task.run { model.repository.rpc("add_friend_by_code", json("friend_code" to code)); model.notice = "Anfrage gesendet."; input = "" }
            }
        }
    }
}

/**
 * A zone is set so instant-based timestamps can be formatted, shown in the device's time zone as
 * day.month., hour:minute.
 */
private val chatTime = DateTimeFormatter.ofPattern("dd.MM., HH:mm").withZone(ZoneId.systemDefault())

@Composable fun ChatScreen(model: HereViewModel, friend: Friend, security: () -> Unit, progress: () -> Unit) {
    val task = rememberTask(model); val lifecycle = LocalLifecycleOwner.current
    // messages is reset when friend.id changes. error is not keyed and carries over until the next
    // successful load.
    var messages by remember(friend.id) { mutableStateOf<List<Message>>(emptyList()) }; var error by remember { mutableStateOf<String?>(null) }
    // Draft text and its message id survive configuration changes and are kept per friend.
    var draft by rememberSaveable(friend.id) { mutableStateOf("") }; var draftId by rememberSaveable(friend.id) { mutableStateOf<String?>(null) }
    var report by remember { mutableStateOf<Message?>(null) }
    // Newer copies replace older ones by id, so earlier pages survive each poll and deletions show up.
    fun merge(page: List<Message>) { messages = (messages + page).associateBy { it.id }.values.sortedBy { it.createdAt } }
    // error is cleared only after a successful fetch.
    suspend fun load() { merge(model.repository.messages(friend.id)); error = null }
    LaunchedEffect(friend.id) {
        // The poll runs only while the screen is at least STARTED. It is cancelled on stop and
        // restarts with an immediate load when started again.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // CancellationException is rethrown, so stopping or leaving really ends the loop
            // instead of showing as an error. Other failures set error, and polling goes on every
            // 5 seconds.
            while (true) { runCatching { load() }.onFailure { if (it is CancellationException) throw it; error = it.message ?: "Chat konnte nicht geladen werden." }; delay(5_000) }
        }
    }
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(friend.avatar, friend.name, 36); Text(friend.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(security) { Text("Sicherheit") }; TextButton(progress) { Text("Missionen") }
        }
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Magma, style = MaterialTheme.typography.bodySmall) }
        // Reversed layout keeps the newest message at the bottom; the last item sits on top.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // asReversed gives a reversed view without copying, so the newest message is the first
            // item.
            items(messages.asReversed(), key = { it.id }) { message ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.own) Arrangement.End else Arrangement.Start) {
                    Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp)).background(if (message.own) Primary.copy(alpha = .16f) else MaterialTheme.colorScheme.surfaceVariant).padding(12.dp)) {
                        Text(message.body, color = if (message.deleted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface)
                        Text(chatTime.format(message.createdAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Reporting is offered only on the friend's messages that are not deleted
                        // and carry a reportKey.
                        if (!message.own && !message.deleted && message.reportKey != null) TextButton({ report = message }) { Text("Melden") }
                    }
                }
            }
            // As the last item of a reversed list, this button sits above the oldest message.
            // messages.first() is the oldest after sorting, and its id is the cursor for the page
            // before it, which merge folds in.
            if (messages.isNotEmpty()) item { TextButton({ task.run { merge(model.repository.messages(friend.id, before = messages.first().id)) } }, enabled = !task.busy) { Text("Ältere laden") } }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Editing the draft drops its id; a retry of the unchanged text keeps it, so the same sealed envelope is sent.
            Field("Nachricht", draft, { draft = it; draftId = null }, multiline = true)
            PrimaryButton(if (task.busy) "Wird gesendet …" else "Senden", !task.busy && draft.isNotBlank()) {
                // A fresh UUID is made only when no id is kept, and the text is trimmed before
                // sending.
                val id = draftId ?: UUID.randomUUID().toString().also { draftId = it }; val text = draft.trim()
                // draft and draftId are cleared only after sendMessage returns; on failure both
                // stay for a retry. The load afterwards shows the sent message without waiting for
                // the next poll.
                task.run { model.repository.sendMessage(friend.id, text, id); draft = ""; draftId = null; load() }
            }
        }
    }
    report?.let { message ->
        var reason by remember(message.id) { mutableStateOf(reportReasons.first()) }; var consent by remember(message.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { report = null },
            confirmButton = { TextButton({ task.run { model.repository.reportMessage(message, reason, consent); report = null; model.notice = "Danke. Wir prüfen die Meldung." } }, enabled = consent && !task.busy) { Text("Melden") } },
            dismissButton = { TextButton({ report = null }) { Text("Abbrechen") } },
            title = { Text("Nachricht melden") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    reportReasons.forEach { value -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(reason == value, { reason = value }); Text(value) } }
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(consent, { consent = it }); Text("Ich stimme zu, dass diese Nachricht zur Prüfung entschlüsselt an HERE übermittelt wird.") }
                }
            },
        )
    }
}

@Composable fun SecurityScreen(model: HereViewModel) {
    // With no selected friend, the safety-code card is hidden and only recovery is offered.
    val task = rememberTask(model); val friend = model.selectedFriend
    var recovery by remember { mutableStateOf<String?>(null) }; var safety by remember { mutableStateOf<String?>(null) }; var code by rememberSaveable { mutableStateOf("") }
    // The recovery code comes first: without local keys it fails with the hint to restore them below.
    suspend fun load() { recovery = model.repository.recoveryCode(); safety = friend?.let { model.repository.safetyCode(it.id) } }
    // Runs again when the session or the selected friend changes.
    LaunchedEffect(model.sessionVersion, friend?.id) { task.run { load() } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Heading("Chat-Sicherheit", "Deine Chats sind Ende-zu-Ende verschlüsselt.")
        friend?.let {
            CardBlock {
                Text("Sicherheitscode mit ${it.name}", fontWeight = FontWeight.Bold)
                safety?.let { value -> SelectionContainer { Text(value, fontFamily = FontFamily.Monospace) } }
                Text("Vergleicht den Code persönlich. Stimmt er überein, liest niemand mit.", style = MaterialTheme.typography.bodySmall)
            }
        }
        CardBlock {
            Text("Dein Wiederherstellungscode", fontWeight = FontWeight.Bold)
            recovery?.let { SelectionContainer { Text(it, fontFamily = FontFamily.Monospace) } }
            Text("Bewahre ihn sicher und privat auf. Nur mit ihm kannst du deine Chats auf einem neuen Gerät wiederherstellen.", style = MaterialTheme.typography.bodySmall)
        }
        CardBlock {
            Field("Wiederherstellungscode", code, { code = it })
            // After restoring, load runs again, so both codes are fetched anew with the restored
            // keys in place.
            PrimaryButton("Wiederherstellen", !task.busy && code.isNotBlank()) { task.run { model.repository.recover(code); code = ""; model.notice = "Chat-Schlüssel wiederhergestellt."; load() } }
        }
    }
}

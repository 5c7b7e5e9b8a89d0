/*
 * ClanTaskAction loads the own memberships and the weekly standings into caller-owned states;
 * ClansScreen and ProgressSection each own their states and run it through rememberTask.
 * ClansScreen shows the current clan, the create-or-join choice, an invite field with a preview
 * card, the standings, a confirmation dialog for creating or joining and a management dialog for
 * the clan image and invites. After every mutating RPC it reruns the same load so the lists match
 * the server. ProgressSection shows the current membership's weekly points against three fixed
 * goals.
 */
package de.zalverex.here.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.json
import de.zalverex.here.data.rows
import de.zalverex.here.data.text
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Loads the own memberships and the standings; a failure becomes the error text instead of a notice. */
internal class ClanTaskAction(
    private val model: HereViewModel,
    private val memberships: MutableState<List<JSONObject>>,
    private val privateIds: MutableState<Set<String>>,
    private val standings: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // Memberships are published before the standings request, so a failing standings call
            // leaves new memberships next to old standings.
            val mine = rows(model.repository.rpc("get_my_clan_memberships") as JSONArray)
            memberships.value = mine
            // Ids of memberships flagged is_private; a missing or blank clan_id is dropped.
            privateIds.value = mine.filter { it.optBoolean("is_private") }.mapNotNull { it.text("clan_id") }.toSet()
            standings.value = rows(model.repository.rpc("get_clan_standings") as JSONArray)
            // The error text is cleared only after both calls succeeded.
            error.value = ""
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "Clans konnten nicht geladen werden." }
    }
}

internal class ClanTaskButtonLabel(private val task: ScreenTask) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) { Text(if (task.busy) "Wird geladen …" else "Rangliste aktualisieren") }
}

internal val ClanManageLabel: @Composable RowScope.() -> Unit = { Text("Clan verwalten") }

/**
 * Replaces the whole list with the server's answer.
 */
suspend fun loadClanInvites(model: HereViewModel, id: String, invites: MutableState<List<JSONObject>>) {
    invites.value = rows(model.repository.rpc("get_city_clan_invites", json("target_clan_id" to id)) as JSONArray)
}

@Composable fun ClansScreen(model: HereViewModel) {
    val task = rememberTask(model); val context = LocalContext.current
    val memberships = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; val standings = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val privateIds = remember { mutableStateOf<Set<String>>(emptySet()) }; val level = remember { mutableStateOf("") }; val manage = remember { mutableStateOf<JSONObject?>(null) }
    // Form inputs use rememberSaveable and survive recreation; loaded data uses remember and is
    // fetched again.
    val error = remember { mutableStateOf("") }; val name = rememberSaveable { mutableStateOf("") }; val privateClan = rememberSaveable { mutableStateOf(false) }
    val confirm = rememberSaveable { mutableStateOf("") }; val inviteInput = rememberSaveable { mutableStateOf("") }; val previewCode = rememberSaveable { mutableStateOf("") }
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on model, so the Beitreten and confirm handlers reuse one loader bound to these
    // states.
    val load = remember(model) { ClanTaskAction(model, memberships, privateIds, standings, error) }
    // The first membership flagged is_current; null when there is none.
    val current = memberships.value.firstOrNull { it.optBoolean("is_current") }
    // Keyed on Unit, so it loads once each time the screen enters composition.
    LaunchedEffect(Unit) { task.run(load) }
    // Follows current; empty when there is no current clan.
    LaunchedEffect(current) { level.value = current?.text("clan_level").orEmpty() }
    // An incoming clan link fills the field and opens its preview once; other kinds stay pending.
    LaunchedEffect(model.pendingInvite) { model.pendingInvite?.takeIf { it.kind == "clan" }?.let { inviteInput.value = it.code; previewCode.value = it.code; model.pendingInvite = null } }
    // Loaded outside the task, so a preview opened during the first load is not dropped.
    LaunchedEffect(previewCode.value) {
        // Cleared first so an old preview never shows while a new code loads or after a failure;
        // an empty code stops here.
        preview = null
        val code = previewCode.value.ifEmpty { return@LaunchedEffect }
        // A failing lookup becomes the notice and leaves no preview.
        preview = try { rows(model.repository.rpc("preview_clan_invite", json("invite_code" to code)) as JSONArray).firstOrNull() }
        catch (e: CancellationException) { throw e } catch (e: Exception) { model.notice = e.message ?: "Einladung nicht gefunden."; null }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 20.dp)) {
        current?.let { clan -> item { ClanItem(clan, model, privateIds, level, manage)(this) } }
        item { ClanChoiceItem(current, name, privateClan, task, confirm) }
        item { CardBlock { ClanInviteCard(inviteInput, model, task, previewCode) } }
        preview?.let { p ->
            item {
                CardBlock {
                    Text(p.text("city_name").orEmpty(), fontWeight = FontWeight.Bold)
                    // For example a private clan with 12 members reads "12 Mitglieder · Privater
                    // Clan".
                    Text("${p.optInt("member_count")} Mitglieder" + if (p.optBoolean("is_private")) " · Privater Clan" else "")
                    PrimaryButton("Beitreten", !task.busy) {
                        // The code is captured at click time, before the task clears previewCode.
                        val code = previewCode.value
                        // Clearing previewCode restarts the preview effect, which removes the
                        // card.
                        task.run { model.repository.rpc("join_clan_by_invite", json("invite_code" to code)); previewCode.value = ""; inviteInput.value = ""; load(); model.notice = "Du bist dem Clan beigetreten." }
                    }
                }
            }
        }
        item { ClanTaskButton(task, model, memberships, privateIds, standings, error)(this) }
        itemsIndexed(standings.value) { index, row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
                // Falls back to the list position plus one when weekly_rank is absent or not a
                // number.
                Text("${row.optInt("weekly_rank", index + 1)}.", fontWeight = FontWeight.Bold)
                Text(row.text("city_name").orEmpty(), Modifier.weight(1f))
                Text("${row.optInt("weekly_points")} Punkte")
            }
        }
        // Any load error is shown below the standings.
        if (error.value.isNotBlank()) item { Text(error.value, color = Magma) }
    }
    // The dialog closes before the call, so a failure only shows the notice.
    confirm.value.takeIf { it.isNotEmpty() }?.let { mode ->
        val create = mode == "create"; val clan = name.value.trim()
        ConfirmDialog(
            if (create) "Clan erstellen?" else "Clan beitreten?",
            if (create) "„$clan“ wird als ${if (privateClan.value) "privater" else "öffentlicher"} Clan erstellt." else "Du trittst dem Clan „$clan“ bei.",
            { confirm.value = "" },
        ) {
            // The private flag is read when the dialog is confirmed.
            confirm.value = ""; val isPrivate = privateClan.value
            task.run {
                if (create) model.repository.rpc("create_city_clan", json("clan_name" to clan, "is_private" to isPrivate))
                else model.repository.rpc("join_city_clan", json("clan_name" to clan))
                // The name field is cleared only after the RPC succeeded.
                name.value = ""; load(); model.notice = if (create) "Clan erstellt." else "Du bist dem Clan beigetreten."
            }
        }
    }
    manage.value?.let { clan ->
        val id = clan.text("clan_id").orEmpty()
        // Keyed on clan, so opening another clan starts with an empty picker and invite list.
        val images = remember(clan) { mutableStateOf<List<Uri>>(emptyList()) }; val invites = remember(clan) { mutableStateOf<List<JSONObject>>(emptyList()) }
        // Loads the invite list once per opened clan.
        LaunchedEffect(clan) { task.run { loadClanInvites(model, id, invites) } }
        AlertDialog(
            onDismissRequest = { manage.value = null }, confirmButton = { TextButton({ manage.value = null }) { Text("Schließen") } },
            title = { Text(clan.text("city_name") ?: "Clan") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Attachments(images.value, { images.value = it }, maxCount = 1)
                    // Enabled only with a chosen image and no running task; after the upload the
                    // memberships are reloaded.
                    PrimaryButton("Clanbild speichern", !task.busy && images.value.isNotEmpty()) { task.run { uploadClanIcon(model, id, context, images); load() } }
                    Text("Einladungen", fontWeight = FontWeight.Bold)
                    if (invites.value.isEmpty()) Text("Noch keine Einladungen.", style = MaterialTheme.typography.bodySmall)
                    // Each code is selectable so it can be copied.
                    invites.value.forEach { SelectionContainer { Text(it.text("code").orEmpty()) } }
                    Row {
                        TextButton({ task.run { shareClanInvite(model, id, context, invites) } }, enabled = !task.busy) { Text("Einladung teilen") }
                        TextButton({ task.run { refreshClanInvites(model, id, invites) } }, enabled = !task.busy) { Text("Aktualisieren") }
                    }
                }
            },
        )
    }
}

/** Weekly progress of the current membership with three point missions. */
@Composable fun ProgressSection(model: HereViewModel) {
    // Keeps its own states, separate from ClansScreen, and loads once when composed.
    val task = rememberTask(model)
    val memberships = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; val standings = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val privateIds = remember { mutableStateOf<Set<String>>(emptySet()) }; val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { task.run(ClanTaskAction(model, memberships, privateIds, standings, error)) }
    val current = memberships.value.firstOrNull { it.optBoolean("is_current") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        if (current == null) {
            // Hidden while loading so the empty state does not flash before the data arrives.
            if (!task.busy) EmptyState("Noch kein Clan", "Tritt unter „Clans“ einem Clan bei, um Missionen zu sammeln.")
        } else {
            // 0 when my_points is missing.
            val points = current.optInt("my_points")
            CardBlock {
                Text("Deine Punkte diese Woche", fontWeight = FontWeight.Bold)
                Text("$points", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                // The rank is appended only when weekly_rank is present and not null.
                Text("${current.text("city_name").orEmpty()}: ${current.optInt("weekly_points")} Wochenpunkte" + if (current.isNull("weekly_rank")) "" else " · Platz ${current.optInt("weekly_rank")}")
            }
            listOf(10, 50, 100).forEach { goal ->
                CardBlock {
                    Text("Sammle $goal Punkte", fontWeight = FontWeight.Bold)
                    // Progress is clamped: 30 points toward 50 gives 0.6, 120 toward 100 gives 1.
                    LinearProgressIndicator({ (points / goal.toFloat()).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                    Text(if (points >= goal) "Geschafft" else "$points / $goal", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A load error appears below the missions.
        if (error.value.isNotBlank()) Text(error.value, color = Magma)
    }
}

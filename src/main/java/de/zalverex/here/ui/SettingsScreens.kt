/*
 * Account settings, referral codes and a support chat, as three Compose screens that share one
 * pattern. Each screen keeps its own Compose state and sends backend work through the task from
 * rememberTask, whose busy flag disables the action buttons while a call runs. Results go to
 * model.notice or to a local error text. SettingsScreen edits the name, password or email through
 * one dialog chosen by a mode string. AffiliateScreen loads a summary row and redeems a code only
 * after a confirmation. SupportScreen polls the ticket every ten seconds while started and keeps a
 * cache of image URLs that expire.
 */
package de.zalverex.here.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Invite
import de.zalverex.here.data.array
import de.zalverex.here.data.rows
import de.zalverex.here.data.strings
import de.zalverex.here.data.text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

@Composable fun SettingsScreen(model: HereViewModel, navigate: (String) -> Unit) {
    val task = rememberTask(model); val context = LocalContext.current
    var avatar by remember { mutableStateOf<String?>(null) }; var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // editState holds the dialog mode ("password", "email" or "name"), and value is shared by the
    // inline name field and the dialog. value is rememberSaveable but edit is only remembered, so
    // after recreation the typed text survives while the dialog is closed.
    val editState = remember { mutableStateOf<String?>(null) }; var edit by editState; val valueState = rememberSaveable { mutableStateOf("") }; var value by valueState
    var delete by remember { mutableStateOf(false) }; val logoutState = remember { mutableStateOf(false) }; var logout by logoutState
    // Keyed on the user id, so the avatar reloads when the account changes. Each avatar path gets
    // "?size=240" appended, the first resolved URL is shown, and guests get null.
    LaunchedEffect(model.account?.userId) { task.run({ model.loadProfile()?.let { p -> if (!p.isGuest) { val paths = p.avatarPaths.map { value -> "$value?size=240" }; avatar = model.repository.profileImages(paths).values.firstOrNull() }else avatar = null } }) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(18.dp)) {
        Heading("Dein HERE")
        // While a dialog is open the inline field shows an empty string, because it reads value
        // only when edit is null. Saving is enabled only when value differs from the current
        // userName. Both dialog buttons clear value first so no name text leaks into the password
        // or email dialog.
        CardBlock { Text(model.userName, fontWeight=FontWeight.Bold); Field("Anzeigename", if (edit == null) value else "", { value = it }); PrimaryButton("Anzeigename speichern", !task.busy && value != model.userName, { task.run({ model.saveProfileName(value).onSuccess { model.notice = "Name gespeichert." }.onFailure { model.notice = it.message ?: "Speichern fehlgeschlagen." } }) }); OutlinedButton(onClick={ edit="password"; value="" },modifier=Modifier.fillMaxWidth()) { Text("Passwort festlegen") }; if (model.isGuestAccount) { OutlinedButton(onClick={edit="email";value=""},modifier=Modifier.fillMaxWidth()) { Text("E-Mail-Adresse ergänzen") } }; TextButton(onClick={logout=true},enabled=!task.busy) { Text(if(model.isGuestAccount)"Konto wechseln" else "Abmelden") } }
        // The state holders themselves are passed rather than their values, so SettingsCardContent
        // can read and change the dialog mode, the value and the logout flag. Its result is then
        // invoked with this card's scope.
        CardBlock { SettingsCardContent(model, valueState, task, navigate, editState, logoutState)(this) }
        // At most one image is selectable. After a successful upload the selection is cleared and
        // the avatar is reloaded the same way as on first load. Removal is enabled only while an
        // avatar is shown.
        CardBlock { Text("Profilbild", fontWeight=FontWeight.Bold); SelectedImage({avatar},Modifier.size(104.dp).align(Alignment.CenterHorizontally)); Attachments(images, { images = it }, maxCount = 1); PrimaryButton("Profilbild speichern", !task.busy && images.isNotEmpty(), { task.run({ model.setProfileImage(images.first()).onSuccess { model.notice="Profilbild gespeichert."; images = emptyList(); model.loadProfile()?.let { p -> if(!p.isGuest){val paths=p.avatarPaths.map{value->"$value?size=240"};avatar=model.repository.profileImages(paths).values.firstOrNull()} } }.onFailure { model.notice = it.message ?: "Speichern fehlgeschlagen." } }) }); TextButton(onClick={task.run({model.removeProfileImage().onSuccess{model.notice="Profilbild entfernt.";avatar=null}.onFailure{model.notice=it.message?:"Entfernen fehlgeschlagen."}})},enabled=!task.busy&&avatar!=null) { Text("Profilbild entfernen") } }
        CardBlock { Text("HERE praktisch wie früher", fontWeight=FontWeight.Bold); Text("HERE lebt vom Teilen in der Zukunft: Im ersten Schritt ist der Beitrag nur für dich. Tippe jetzt auf „Teilen“, wähle Freunde, Favoriten, Kontakte oder eine Gruppe und schicke die Vorbereitung direkt los. HERE kopiert beim Senden nur einen Link in die Zwischenablage, damit du ihn in WhatsApp, SMS, Telegram, Signal, E-Mail oder eine andere App einfügen kannst. Natürlich kannst du HERE anschließend zurückgehen oder den Link manuell weitergeben.") }
        // selectedFriend is cleared before opening the security screen.
        CardBlock { TextButton(onClick={navigate("support")}) { Text("Support kontaktieren") }; TextButton(onClick={navigate("affiliate")}) { Text("HERE teilen") }; TextButton(onClick={model.selectedFriend=null;navigate("security")}) { Text("Sicherheit") }; TextButton(onClick={model.showOnboarding()}) { Text("Einführung ansehen") } }
        TextButton(onClick={delete=true},enabled=!task.busy) { Text("Konto löschen",color=Magma) }
        Text("HERE 0.1.3 · Inhalte verschwinden automatisch.", style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Dispatch by mode: "name" calls rename, "email" calls attachEmail, and any other mode calls
    // setPassword. Only success closes the dialog and clears value; a failure keeps it open with
    // the text intact so the user can retry. The field is masked only for "password" and uses the
    // email keyboard only for "email".
    edit?.let { mode -> AlertDialog(onDismissRequest={edit=null;value=""},confirmButton={TextButton(onClick={task.run({val result=when(mode){"name"->model.rename(value);"email"->model.attachEmail(value);else->model.setPassword(value)};result.onSuccess{model.notice=when(mode){"name"->"Name gespeichert.";"email"->"Bestätigungslink versendet.";else->"Passwort gespeichert."};edit=null;value=""}.onFailure{model.notice=it.message?:"Speichern fehlgeschlagen."}})},enabled=!task.busy){Text("Speichern")}},dismissButton={TextButton(onClick={edit=null;value=""}){Text("Abbrechen")}},title={Text(if(mode=="name")"Anzeigename" else if(mode=="email")"Gastkonto sichern" else "Passwort festlegen")},text={Column(verticalArrangement=Arrangement.spacedBy(12.dp)){Text(if(mode=="name")"3–24 Buchstaben oder Zahlen." else if(mode=="email")"Bestätige die E-Mail über den Link. Danach kannst du hier ein Passwort festlegen." else "Mindestens 8 Zeichen.");Field(if(mode=="email")"E-Mail-Adresse" else if(mode=="password")"Neues Passwort" else "Anzeigename",value,{value=it},mode=="password",emailKeyboard=mode=="email")}}) }
    // Only the failure path resets delete; on success the flag is left as it is.
    if(delete) ConfirmDialog("Konto endgültig löschen?","Deine Beiträge, Antworten und dein Konto werden dauerhaft entfernt. Das lässt sich nicht rückgängig machen.",{delete=false},{task.run({model.deleteMyAccount().onFailure{model.notice=it.message?:"Konto konnte nicht gelöscht werden.";delete=false}})})
    // As with deletion, only a failed logout resets the flag and closes the dialog.
    if(logout) ConfirmDialog("Abmelden?","Ein zuvor verwendetes Gastkonto wird wieder geöffnet, falls es auf diesem Gerät gespeichert ist.",{logout=false},{task.run({model.logout().onFailure{model.notice=it.message?:"Abmelden nicht möglich.";logout=false}})})
}

@Composable fun AffiliateScreen(model: HereViewModel) {
    var summary by remember { mutableStateOf<JSONObject?>(null) }; var code by rememberSaveable { mutableStateOf("") }; var redeem by remember { mutableStateOf<String?>(null) }
    val task = rememberTask(model); val context = LocalContext.current
    // The RPC result is treated as a JSON array. Only its first row is kept, and summary becomes
    // null when the array is empty, which hides the code card.
    suspend fun load() { summary = rows(model.repository.rpc("get_my_affiliate_summary") as JSONArray).firstOrNull() }
    LaunchedEffect(Unit) { task.run({ load() }) }
    // Only a pending invite of kind "invite" is consumed. It fills the field, opens the redeem
    // dialog, and is cleared so it is not handled twice; invites of other kinds are left
    // untouched.
    LaunchedEffect(model.pendingInvite) { model.pendingInvite?.takeIf { it.kind == "invite" }?.let { code = it.code; redeem = it.code; model.pendingInvite = null } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),verticalArrangement=Arrangement.spacedBy(18.dp)) {
        Heading("HERE ist besser zusammen.", "Lade Menschen ein und schalte öffentliche Titel frei.")
        // Title tiers from referral_count, with a missing count read as 0: 20 or more gives
        // "Legende", 5 to 19 "Botschafter", 1 to 4 "Insider". For example, 4 gives "Insider" and 5
        // gives "Botschafter".
        summary?.let { data ->
            val invitationCode = data.getString("code"); val count = data.optInt("referral_count"); val title = when {count>=20->"Legende";count>=5->"Botschafter";count>=1->"Insider";else->"Noch kein Titel"}
            CardBlock {
                Text("Dein Empfehlungscode", fontWeight=FontWeight.Bold); SelectionContainer { Text(invitationCode,style=MaterialTheme.typography.headlineSmall,fontWeight=FontWeight.Bold) }
                // The shared link is the URL of an invite of kind "invite" built from the user's
                // own code.
                Text("$count Empfehlungen · $title"); PrimaryButton("HERE weiterempfehlen") { share(context,Invite("invite",invitationCode).url) }
                // Shown only when text yields a value for "referred_by_code".
                data.text("referred_by_code")?.let { Text("Eingeladene Empfehlung: $it", style=MaterialTheme.typography.bodySmall) }
            }
        }
        TextButton(onClick={task.run({load()})},enabled=!task.busy){Text("Aktualisieren")}
        // The input is first parsed as an invite link. Otherwise it is trimmed, uppercased and
        // must be exactly ten characters from A–F and 0–9. For example, " ab12cd34ef " becomes
        // "AB12CD34EF" and is accepted, while nine characters are rejected. A code taken from a
        // parsed link is not checked against this pattern.
        CardBlock { Text("Du wurdest eingeladen?", fontWeight=FontWeight.Bold); Field("Empfehlungscode oder Link", code, { code = it }); PrimaryButton("Code einlösen",!task.busy&&code.isNotBlank(),{val invite=Invite.parse(code)?.takeIf{it.kind=="invite"};val verified=invite?.code ?: code.trim().uppercase().takeIf{it.matches(Regex("[A-F0-9]{10}"))}; if(verified==null) model.notice="Gib einen gültigen Empfehlungscode ein." else redeem=verified}) }
        Text("Insider ab 1 · Botschafter ab 5 · Legende ab 20 Empfehlungen", style=MaterialTheme.typography.bodySmall)
    }
    // The steps after the redeem RPC run only if that call returns normally. They close the
    // dialog, clear the field, reload the summary so the count updates, and then post the notice.
    redeem?.let { value -> ConfirmDialog("Empfehlung einlösen?","Der Code $value wird deinem Konto zugeordnet.",{redeem=null},{task.run({model.repository.rpc("redeem_affiliate_code",JSONObject().put("p_code",value));redeem=null;code="";load();model.notice="Empfehlung eingelöst."})}) }
}

@Composable fun SupportScreen(model: HereViewModel) {
    // imageUrls maps each storage path to a pair of expiry time in epoch milliseconds and a
    // resolved URL.
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }; var input by rememberSaveable { mutableStateOf("") }; var images by remember { mutableStateOf<List<Uri>>(emptyList()) }; var imageUrls by remember { mutableStateOf<Map<String, Pair<Long, String>>>(emptyMap()) }; var error by remember { mutableStateOf<String?>(null) }; var close by remember { mutableStateOf(false) }
    val task = rememberTask(model); val context = LocalContext.current; val lifecycle = LocalLifecycleOwner.current
    // Image paths from all rows are collected and de-duplicated. A path is fetched again when it
    // has no entry (expiry read as 0) or when its expiry has passed. For example, a URL fetched at
    // time t is reused until t+3,000,000 ms (50 minutes). Entries for paths that disappear are
    // kept. error is cleared only after a complete load.
    suspend fun load() {
        // The name is fully qualified because the local state variable rows shadows the imported
        // function.
        val data = de.zalverex.here.data.rows(model.repository.rpc("get_support_ticket") as JSONArray)
        // image links are fetched again once their expiry time has passed
        val urls=imageUrls.toMutableMap(); data.flatMap{strings(it.array("image_paths"))}.distinct().forEach{path->if((urls[path]?.first?:0L)<System.currentTimeMillis()){val expires=System.currentTimeMillis()+50*60*1000L;urls[path]=expires to model.repository.supportImage(path)}};rows=data;imageUrls=urls;error=null
    }
    // repeatOnLifecycle cancels the loop when the screen stops and restarts it on start, so a load
    // runs at once on each return and then every ten seconds. A failure only sets error and does
    // not end the loop.
    LaunchedEffect(Unit) { lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED){ while(true){ runCatching{load()}.onFailure{error=it.message?:"Support konnte nicht geladen werden."}; kotlinx.coroutines.delay(10_000) } } }
    // The first row carries the ticket status. "closing" still counts as active, so the close
    // button shows, but sending is blocked by the status check on the send button.
    val ticket = rows.firstOrNull(); val status = ticket?.text("ticket_status"); val active = status != null && status != "closed"
    Column(Modifier.fillMaxSize().imePadding(), verticalArrangement=Arrangement.Top) {
        LazyColumn(Modifier.weight(1f).padding(horizontal=20.dp), verticalArrangement=Arrangement.spacedBy(14.dp), contentPadding=PaddingValues(bottom=14.dp)) {
            item {
                CardBlock { Text("Support", fontWeight=FontWeight.Bold); Text(when(status){null->"Beschreibe Problem, Fehlermeldung und Schritte. Neue Nachrichten erscheinen automatisch.";"closing"->"Das Ticket wird geschlossen.";"closed"->"Das Ticket ist geschlossen.";else->"Neue Nachrichten erscheinen automatisch. Bilder helfen bei Fehlermeldungen."}, color=MaterialTheme.colorScheme.onSurfaceVariant); error?.let{Text(it,color=Magma,style=MaterialTheme.typography.bodySmall)}; if(active)TextButton(onClick={close=true},enabled=!task.busy){Text("Ticket schließen")} }
            }
            // Rows without a message_id, such as a ticket row without messages, are left out.
            // Messages are keyed by id so that polling keeps each item's remembered state.
            val messages=rows.filter{it.text("message_id")!=null}
            // Support messages align to the start and the user's own to the end. The timestamp
            // text is formatted in the German locale and remembered per created_at_ts value.
            items(messages,key={it.getString("message_id")}) { row ->
                val support=row.getString("sender_role")=="support";val sentAt=remember(row.getLong("created_at_ts")){SimpleDateFormat("dd.MM.yyyy, HH:mm",Locale.GERMANY).format(Date(row.getLong("created_at_ts")))}
                // An image appears only after its URL is in imageUrls; paths not yet resolved are
                // skipped until a later load fills them in.
                Row(Modifier.fillMaxWidth(),horizontalArrangement=if(support)Arrangement.Start else Arrangement.End){ Column(Modifier.widthIn(max=300.dp).clip(RoundedCornerShape(18.dp)).background(if(support)MaterialTheme.colorScheme.surfaceVariant else Primary.copy(alpha=.16f)).padding(12.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text(if(support)"HERE Support" else "Du",fontWeight=FontWeight.Bold);row.text("message_text")?.let{Text(it)};strings(row.array("image_paths")).forEach{path->imageUrls[path]?.second?.let{url->AsyncImage(url,"Support-Bild",Modifier.fillMaxWidth().heightIn(max=220.dp).clip(RoundedCornerShape(14.dp)),contentScale=ContentScale.Crop)}};Text(sentAt,style=MaterialTheme.typography.bodySmall,color=MaterialTheme.colorScheme.onSurfaceVariant)} }
            }
        }
        Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
            Attachments(images,{images=it}); Field(if(active)"Nachricht an Support" else "Neue Support-Anfrage",input,{input=it},multiline=true)
            // Sending needs 1–1500 characters after trimming and a status other than "closing". An
            // active ticket's id is reused, otherwise a new ticket is opened. The images are
            // uploaded before the message is added with their paths. Input and images are cleared
            // only when every step succeeds; otherwise error is set and the draft stays.
            PrimaryButton(if(task.busy)"Wird gesendet …" else if(active)"Nachricht senden" else "Support kontaktieren",!task.busy&&input.trim().length in 1..1500&&status!="closing",{task.run({runCatching{val id=if(active)requireNotNull(ticket).getString("ticket_id") else de.zalverex.here.data.rows(model.repository.rpc("open_support_ticket") as JSONArray).first().getString("ticket_id");val paths=uploadSupportImagesBlocking(context,id,images);model.repository.rpc("add_support_message",JSONObject().put("p_ticket_id",id).put("p_message",input.trim()).put("p_image_paths",JSONArray(paths)));input="";images=emptyList();load()}.onFailure{error=it.message?:"Nachricht konnte nicht gesendet werden."}})})
        }
    }
    // After the close RPC, the support badge and the ticket are refreshed. On failure error is set
    // and the dialog closes in both cases.
    if(close)ConfirmDialog("Support-Ticket schließen?","Du kannst später eine neue Anfrage öffnen.",{close=false},{task.run({runCatching{model.repository.rpc("close_support_ticket",JSONObject().put("p_ticket_id",requireNotNull(ticket).getString("ticket_id")));close=false;model.notice="Support-Ticket geschlossen und zur Löschung vorgemerkt.";model.refreshSupportBadge();load()}.onFailure{error=it.message?:"Ticket konnte nicht geschlossen werden.";close=false}})})
}

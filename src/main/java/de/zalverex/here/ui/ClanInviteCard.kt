/*
 * Shows an input for a clan code or invite link, with a preview button. The button hands the text
 * to previewInvite, which either stores a resolved clan code in previewCode for the caller or sets
 * a notice on the model.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Invite

@Composable
internal fun ColumnScope.ClanInviteCard(
    inviteInput: MutableState<String>,
    model: HereViewModel,
    task: ScreenTask,
    previewCode: MutableState<String>
) {
    Text(
        "Mit Einladung beitreten",
        fontWeight = FontWeight.Bold
    )
    Field(
        "Clancode oder Einladungslink",
        inviteInput.value,
        { inviteInput.value = it }
    )
    TextButton(
        { previewInvite(model, inviteInput, previewCode) },
        enabled = !task.busy
    ) { Text("Vorschau") }
}

// Accepts a clan invite link or a bare 12-character hex clan code.
private fun previewInvite(
    model: HereViewModel,
    inviteInput: MutableState<String>,
    previewCode: MutableState<String>
) {
    // A parsed invite of any kind other than "clan" falls through to the raw check. That check
    // trims and uppercases first, so " ab12cd34ef56 " yields "AB12CD34EF56", while 11 characters
    // yield null.
    val code = Invite.parse(inviteInput.value)
        ?.takeIf { invite -> invite.kind == "clan" }
        ?.code
        ?: inviteInput.value.trim().uppercase().takeIf { candidate ->
            Regex("[A-F0-9]{12}").matches(candidate)
        }

    // On failure previewCode keeps its previous value.
    if (code != null) {
        previewCode.value = code
    } else {
        model.notice = "Gib einen g\u00fcltigen Clancode ein."
    }
}

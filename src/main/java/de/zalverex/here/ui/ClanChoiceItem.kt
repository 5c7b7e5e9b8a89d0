/*
 * Shows a card for choosing a clan, worded differently depending on whether the user already has
 * one (current non-null). The name field and the private switch write straight into caller-owned
 * state. The two buttons only store "join" or "create" in confirm and do not act themselves, so
 * the action is left to whatever observes that state.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun LazyItemScope.ClanChoiceItem(
    current: JSONObject?,
    name: MutableState<String>,
    privateClan: MutableState<Boolean>,
    task: ScreenTask,
    confirm: MutableState<String>
) {
    CardBlock {
        Text(
            if (current == null) "Deinen Clan finden"
            else "Clan wechseln",
            fontWeight = FontWeight.Bold
        )
        // The warning about waiting time and weekly points appears only when switching away from
        // an existing clan.
        if (current != null) {
            Text(
                "Ein Wechsel kann eine Wartezeit ausl\u00f6sen. Deine bisherigen Wochenpunkte bleiben beim bisherigen Clan.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Field(
            "Clanname",
            name.value,
            { name.value = it }
        )
        Row(
            Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the label take all leftover width, which pushes the Switch to the
            // end of the row.
            Text(
                "Privaten Clan erstellen",
                Modifier.weight(1f)
            )
            Switch(
                privateClan.value,
                { value -> privateClan.value = value }
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both buttons follow one rule: they are disabled while task is busy or the name is
            // blank, so a name of only spaces also disables them.
            OutlinedButton(
                { confirm.value = "join" },
                enabled = !task.busy && name.value.isNotBlank()
            ) { Text("Beitreten") }
            Button(
                { confirm.value = "create" },
                enabled = !task.busy && name.value.isNotBlank()
            ) { Text("Erstellen") }
        }
    }
}

/*
 * Renders a clan card's body as a Compose lambda, reading every shown value from one JSON object.
 * It draws an avatar and title row, then a label that depends on the shared private-id set and the
 * selected level. Below that come member and point counts, an optional weekly rank and an optional
 * switch time that appears only while it lies in the future. The manage button writes this same
 * JSON object into the shared manage state, so whatever observes that state receives exactly the
 * clan shown here.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.zalverex.here.HereViewModel
import de.zalverex.here.data.clanLevels
import de.zalverex.here.data.parseInstant
import de.zalverex.here.data.text

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/** Card body showing the current clan with its stats and a button to manage it. */
internal class ClanCardContent(
    private val current: JSONObject,
    private val model: HereViewModel,
    private val privateIds: MutableState<Set<String>>,
    private val level: MutableState<String>,
    private val manage: MutableState<JSONObject?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The city name doubles as the avatar's fallback text, and "Clan" stands in when it is
            // absent.
            Avatar(
                model.repository.media(current.text("icon_path")),
                current.text("city_name") ?: "Clan",
                52
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    current.text("city_name").orEmpty(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Private clans show a fixed label instead of the selected level
                Text(
                    if (current.text("clan_id") in privateIds.value) "Privater Clan"
                    else clanLevels[level.value] ?: "",
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // optInt falls back to 0, so missing counts appear as 0 rather than failing.
        Text("${current.optInt("member_count")} Mitglieder · ${current.optInt("weekly_points")} Wochenpunkte")
        // A missing or null rank would read as 0 through optInt, so the isNull check hides the
        // line instead of showing place 0.
        if (!current.isNull("weekly_rank")) Text("Platz ${current.optInt("weekly_rank")} diese Woche")
        current.text("switch_available_at")?.let { at ->
            val date = parseInstant(at)
            // A past or current switch time hides the line. A future one is formatted in the
            // device's zone as day.month. hour:minute, without the year.
            if (date.isAfter(Instant.now())) {
                Text(
                    "Wechsel möglich ab ${
                        DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault()).format(date)
                    }",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Keyed on current, so the click lambda is reused across recompositions until a different
        // clan object arrives. Clicking stores this clan in manage.
        TextButton(
            onClick = remember(current) { { manage.value = current } },
            content = ClanManageLabel
        )
    }
}

/*
 * Shows a lazy-list button that has the screen task run a clan action. That action is built from
 * the view model and the shared memberships, private ids, standings and error states. The button
 * stays disabled while task.busy is set.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import de.zalverex.here.HereViewModel

import org.json.JSONObject

/** List item with a button that starts the clan task; disabled while the task is busy. */
internal class ClanTaskButton(
    private val task: ScreenTask,
    private val model: HereViewModel,
    private val memberships: MutableState<List<JSONObject>>,
    private val privateIds: MutableState<Set<String>>,
    private val standings: MutableState<List<JSONObject>>,
    private val error: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Keyed on task and model, so the same click lambda survives recompositions until either
        // one changes.
        val work = remember(task, model) { { runTask() } }
        TextButton(
            onClick = work,
            enabled = !task.busy,
            content = { ClanTaskButtonLabel(task)(this) },
        )
    }

    /**
     * Each click builds a new ClanTaskAction and hands it to task.run.
     */
    private fun runTask() {
        task.run(ClanTaskAction(model, memberships, privateIds, standings, error))
    }
}

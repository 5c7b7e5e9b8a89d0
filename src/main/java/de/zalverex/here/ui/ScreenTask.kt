/*
 * Runs one suspending block at a time through the view model, exposing busy as Compose state.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.zalverex.here.HereViewModel

class ScreenTask(private val model: HereViewModel) {
    var busy by mutableStateOf(false)
        private set

    fun run(block: suspend () -> Unit) {
        // Calls made while busy are dropped, not queued.
        if (busy) return
        busy = true
        model.task { try { block() } finally { busy = false } }
    }
}

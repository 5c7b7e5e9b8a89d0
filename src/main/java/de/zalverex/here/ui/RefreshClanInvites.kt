/*
 * Reloads a clan's invite list into the given state by handing all arguments to loadClanInvites.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import org.json.JSONObject

suspend fun refreshClanInvites(
    model: HereViewModel,
    id: String,
    invites: MutableState<List<JSONObject>>,
) = loadClanInvites(model, id, invites)

/*
 * Creates a clan invite through a repository RPC, refreshes the clan's invite list, then shares
 * the invite's URL.
 */
package de.zalverex.here.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Invite
import de.zalverex.here.data.json
import org.json.JSONObject

suspend fun shareClanInvite(
    model: HereViewModel,
    id: String,
    context: Context,
    invites: MutableState<List<JSONObject>>,
) {
    // The RPC result, converted to a string, is used directly as the invite code.
    val code = model.repository.rpc(
        "create_city_clan_invite",
        json("target_clan_id" to id),
    ).toString()
    // Reloading finishes before sharing starts.
    loadClanInvites(model, id, invites)
    share(context, Invite("clan", code).url)
}

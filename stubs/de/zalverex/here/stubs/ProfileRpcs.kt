// Stand-in for HERE's backend: profile RPCs (display name, avatar, account deletion), in memory, for tests and the local start.
package de.zalverex.here.stubs

import de.zalverex.here.data.json
import org.json.JSONObject

internal class Profile(var name: String, var avatar: String? = null)

private fun displayName(a: JSONObject) = a.getString("display_name").trim().also { if (!it.matches(Regex("[\\p{L}\\p{N}]{3,24}"))) fail(400, "Verwende 3–24 Buchstaben oder Zahlen.") }

internal val profileRpcs: Map<String, Rpc> = mapOf(
    "get_my_display_name" to { uid, _ -> profiles[uid]?.name },
    "ensure_profile" to { uid, a -> if (uid !in profiles) profiles[uid] = Profile(displayName(a)); null },
    "get_my_profile" to { uid, _ -> arr(listOfNotNull(profiles[uid]?.let { json("display_name" to it.name, "avatar_path" to it.avatar) })) },
    "set_my_display_name" to { uid, a -> val name = displayName(a); profiles.getOrPut(uid) { Profile(name) }.name = name; null },
    "set_my_avatar" to { uid, a -> val path = a.str("requested_path")?.let { owned(uid, PUBLIC, it, "avatars/") }; profiles.getOrPut(uid) { Profile(name(uid)) }.avatar = path; null },
    "delete_own_account" to { uid, _ ->
        users.remove(uid); profiles.remove(uid); keys.remove(uid); sessions.values.removeIf { it.uid == uid }; refreshes.values.removeIf { it.uid == uid }
        posts.values.removeIf { it.author == uid }; replies.values.removeIf { it.author == uid || it.post !in posts }
        friendships.values.removeIf { it.from == uid || it.to == uid }; messages.values.removeIf { it.friendship !in friendships }; memberships.removeIf { it.uid == uid }
        true
    },
)

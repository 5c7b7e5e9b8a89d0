// Stand-in for HERE's backend: friend RPCs (codes, requests, chat keys, sealed messages), in memory, for tests and the local start.
package de.zalverex.here.stubs

import de.zalverex.here.data.json

internal class Friendship(val id: String, val from: String, val to: String, var accepted: Boolean = false) { fun peer(uid: String) = if (uid == from) to else from }
/** A sealed chat message; the server never sees its text. */
internal class Msg(val id: String, val friendship: String, val sender: String, val created: Long, val envelope: org.json.JSONObject, var read: Boolean = false)

/** The caller's friendship [id]; [accepted] also requires an accepted request. */
private fun Db.friendship(uid: String, id: String, accepted: Boolean = true): Friendship {
    val f = friendships[id]?.takeIf { uid == it.from || uid == it.to } ?: fail(404, "Diese Freundschaft gibt es nicht.")
    if (accepted && !f.accepted) fail(403, "Ihr seid noch nicht befreundet."); return f
}

internal val friendRpcs: Map<String, Rpc> = mapOf(
    "get_my_friend_code" to { uid, _ -> code(uid, "friend", 12) },
    "add_friend_by_code" to { uid, a ->
        val c = a.getString("friend_code").trim().uppercase(); val other = users.keys.find { code(it, "friend", 12) == c } ?: fail(404, "Dieser Freundescode ist unbekannt.")
        if (other == uid) fail(400, "Das ist dein eigener Freundescode.")
        if (friendships.values.any { setOf(it.from, it.to) == setOf(uid, other) }) fail(400, "Ihr seid bereits befreundet oder eine Anfrage ist offen.")
        Friendship(newId(), uid, other).also { friendships[it.id] = it }.id
    },
    "accept_friend_request" to { uid, a -> (friendships[a.getString("target_friendship")]?.takeIf { it.to == uid && !it.accepted } ?: fail(404, "Diese Anfrage gibt es nicht.")).accepted = true; true },
    "get_friends" to { uid, _ ->
        arr(friendships.values.filter { uid == it.from || uid == it.to }.map { f -> val peer = f.peer(uid)
            json("" to f.id, "friend_id" to peer, "display_name" to name(peer), "status" to if (f.accepted) "accepted" else "pending", "is_incoming" to (f.to == uid),
                "unread_count" to messages.values.count { it.friendship == f.id && it.sender == peer && !it.read }, "avatar_path" to avatar(peer)) })
    },
    "register_chat_keys" to { uid, a ->
        if (uid in keys) fail(400, "Deine Chat-Schlüssel sind bereits registriert.")
        keys[uid] = a.text("encryption_key_text", 1000) to a.text("signing_key_text", 1000); null
    },
    "get_chat_keys" to { uid, a ->
        val ids = a.str("target_friendship")?.let { friendship(uid, it).run { listOf(from, to) } } ?: listOf(uid)
        arr(ids.mapNotNull { id -> keys[id]?.let { json("user_id" to id, "encryption_key" to it.first, "signing_key" to it.second) } })
    },
    "send_friend_message" to { uid, a ->
        val f = friendship(uid, a.getString("target_friendship")); val id = a.getString("client_message_id"); val envelope = a.getJSONObject("encrypted_message"); val old = messages[id]
        if (old == null) messages[id] = Msg(id, f.id, uid, now(), envelope)
        else if (old.friendship != f.id || old.sender != uid || old.envelope.toString() != envelope.toString()) fail(400, "Diese Nachrichten-ID ist bereits vergeben.")
        null
    },
    "get_friend_messages" to { uid, a ->
        val f = friendship(uid, a.getString("target_friendship")); val all = messages.values.filter { it.friendship == f.id }
        val end = a.str("before_message")?.let { id -> all.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "Diese Nachricht gibt es nicht.") } ?: all.size
        all.forEach { if (it.sender != uid) it.read = true }
        arr(all.subList(maxOf(0, end - 50), end).map { json("" to it.id, "sender_id" to it.sender, "created_at" to iso(it.created), "envelope" to it.envelope, "is_deleted" to false) })
    },
    "report_friend_message" to { uid, a ->
        val m = messages[a.getString("target_message")] ?: fail(404, "Diese Nachricht gibt es nicht.")
        friendship(uid, m.friendship, false); if (m.sender == uid) fail(403, "Du kannst nur empfangene Nachrichten melden.")
        // The app sends the consent as 1.
        if (a.opt("disclosure_consent").let { it != true && (it as? Number)?.toInt() != 1 }) fail(400, "Ohne deine Einwilligung können wir die Nachricht nicht prüfen.")
        reports += json("reporter" to uid, "target_type" to "message", "target_id" to m.id, "message_key" to a.getString("message_key"), "envelope" to m.envelope, "reason" to a.getString("report_reason")); true
    },
)

// Stand-in for HERE's backend: support tickets and referral RPCs, in memory, for tests and the local start.
package de.zalverex.here.stubs

import de.zalverex.here.data.json
import org.json.JSONArray
import org.json.JSONObject

internal class Ticket(val id: String, val uid: String, var status: String = "open")
internal class SupportMsg(val id: String, val ticket: String, val role: String, val created: Long, val text: String, val images: List<String>)

/** The app uses both argument spellings: p_* and target_ticket_id / message_text / requested_image_paths. */
private fun JSONObject.either(a: String, b: String): Any? = if (has(a)) opt(a) else opt(b)
private fun Db.ticket(uid: String, a: JSONObject) = tickets[a.either("p_ticket_id", "target_ticket_id")?.toString()]?.takeIf { it.uid == uid } ?: fail(404, "Dieses Ticket gibt es nicht.")
private fun Db.addMessage(uid: String, t: Ticket, text: Any?, images: Any?) {
    if (t.status == "closed") fail(400, "Das Ticket ist geschlossen.")
    val body = clean(text as? String, 1500); supportMessages += SupportMsg(newId(), t.id, "user", now(), body, images(uid, images as? JSONArray, SUPPORT, ""))
}
private fun Db.affiliate(uid: String) = code(uid, "affiliate", 10)

internal val supportRpcs: Map<String, Rpc> = mapOf(
    "get_support_ticket" to { uid, _ ->
        arr(tickets.values.lastOrNull { it.uid == uid }?.let { t -> supportMessages.filter { it.ticket == t.id }.ifEmpty { listOf(null) }.map { m ->
            json("ticket_id" to t.id, "ticket_status" to t.status, "message_id" to m?.id, "sender_role" to m?.role, "created_at_ts" to m?.created, "message_text" to m?.text, "image_paths" to JSONArray(m?.images.orEmpty()))
        } }.orEmpty())
    },
    "open_support_ticket" to { uid, a ->
        val t = tickets.values.find { it.uid == uid && it.status == "open" } ?: Ticket(newId(), uid)
        if (a.has("first_message")) addMessage(uid, t, a.opt("first_message"), a.opt("requested_image_paths")); tickets[t.id] = t
        arr(listOf(json("ticket_id" to t.id)))
    },
    "add_support_message" to { uid, a -> addMessage(uid, ticket(uid, a), a.either("p_message", "message_text"), a.either("p_image_paths", "requested_image_paths")); null },
    "send_support_message" to { uid, a -> addMessage(uid, ticket(uid, a), a.either("p_message", "message_text"), a.either("p_image_paths", "requested_image_paths")); null },
    "close_support_ticket" to { uid, a -> val t = ticket(uid, a); if (t.status == "closed") false else { t.status = "closed"; true } },
    "get_my_affiliate_summary" to { uid, _ -> arr(listOf(json("code" to affiliate(uid), "referral_count" to referredBy.values.count { it == uid }, "referred_by_code" to referredBy[uid]?.let { affiliate(it) }))) },
    "redeem_affiliate_code" to { uid, a ->
        val c = a.getString("p_code").trim().uppercase(); val owner = users.keys.find { affiliate(it) == c } ?: fail(404, "Dieser Empfehlungscode ist unbekannt.")
        if (owner == uid) fail(400, "Deinen eigenen Code kannst du nicht einlösen.")
        if (uid in referredBy) fail(400, "Du hast bereits eine Empfehlung eingelöst.")
        referredBy[uid] = owner; true
    },
)

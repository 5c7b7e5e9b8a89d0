// Stand-in for HERE's backend: feed RPCs (nearby posts, replies, reports, blocks), in memory, for tests and the local start.
package de.zalverex.here.stubs

import de.zalverex.here.data.json
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray

internal class Post(val id: String, val author: String, val body: String, val category: String?, val created: Long, val expires: Long, val lat: Double, val lon: Double, val ai: Boolean, val images: List<String>)
internal class Reply(val id: String, val post: String, val author: String, val body: String, val created: Long)

/** Great-circle distance in meters. */
private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}
internal fun Db.blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks
private fun Db.active(id: String) = posts[id]?.takeIf { it.expires > now() }
private fun Db.row(p: Post, distance: Long) = json("" to p.id, "author_id" to p.author, "display_name" to name(p.author), "body" to p.body, "category" to p.category,
    "created_at" to iso(p.created), "expires_at" to iso(p.expires), "approximate_distance" to distance, "reply_count" to replies.values.count { it.post == p.id },
    "image_paths" to JSONArray(p.images), "avatar_path" to avatar(p.author))

internal fun Db.block(uid: String, target: String) {
    if (target == uid) fail(400, "Du kannst dich nicht selbst blockieren.")
    if (target !in users) fail(404, "Diese Person gibt es nicht.")
    blocks += uid to target
}

internal val feedRpcs: Map<String, Rpc> = mapOf(
    "get_nearby_posts" to { uid, a ->
        val lat = a.getDouble("latitude"); val lon = a.getDouble("longitude"); val radius = a.getDouble("radius_meters")
        arr(posts.values.reversed().filter { it.expires > now() && !blocked(uid, it.author) }.map { it to meters(lat, lon, it.lat, it.lon) }
            .filter { it.second <= radius }.map { (p, d) -> row(p, maxOf(100, (d / 100).roundToLong() * 100)) })
    },
    "get_my_active_posts" to { uid, _ -> arr(posts.values.reversed().filter { it.author == uid && it.expires > now() }.map { row(it, 0) }) },
    "create_nearby_post" to { uid, a ->
        val body = a.text("body_text", 280); val category = a.str("category_name")?.also { if (it !in listOf("tip", "question", "event", "lost", "warning")) fail(400, "Diese Kategorie gibt es nicht.") }
        val minutes = a.getInt("lifetime_minutes").also { if (it !in listOf(30, 60, 180, 360)) fail(400, "Wähle 30, 60, 180 oder 360 Minuten.") }
        val lat = a.getDouble("latitude"); val lon = a.getDouble("longitude"); if (abs(lat) > 90 || abs(lon) > 180) fail(400, "Dieser Standort ist ungültig.")
        val p = Post(newId(), uid, body, category, now(), now() + minutes * 60_000L, lat, lon, a.optBoolean("allow_ai_reply"), images(uid, a.optJSONArray("requested_image_paths"), PUBLIC, "posts/"))
        posts[p.id] = p; arr(listOf(row(p, 0)))
    },
    "get_active_replies" to { uid, a ->
        val p = active(a.getString("target_post_id")) ?: fail(404, "Der Beitrag ist abgelaufen.")
        arr(replies.values.filter { it.post == p.id && !blocked(uid, it.author) }.map { json("" to it.id, "author_id" to it.author, "display_name" to name(it.author), "body" to it.body, "created_at" to iso(it.created), "avatar_path" to avatar(it.author)) })
    },
    "create_reply" to { uid, a ->
        val p = active(a.getString("target_post_id")) ?: fail(400, "Der Beitrag ist abgelaufen.")
        Reply(newId(), p.id, uid, a.text("body_text", 280), now()).also { replies[it.id] = it }; null
    },
    "delete_own_post" to { uid, a ->
        val p = posts[a.getString("target_post_id")] ?: fail(404, "Diesen Beitrag gibt es nicht.")
        if (p.author != uid) fail(403, "Du kannst nur deine eigenen Beiträge löschen.")
        posts.remove(p.id); replies.values.removeIf { it.post == p.id }; true
    },
    "report_content" to { uid, a ->
        val type = a.getString("target_type"); val id = a.getString("target_id")
        if ((if (type == "post") posts else if (type == "reply") replies else fail(400, "Unbekannter Inhaltstyp."))[id] == null) fail(404, "Diesen Inhalt gibt es nicht.")
        reports += json("reporter" to uid, "target_type" to type, "target_id" to id, "reason" to a.getString("report_reason")); true
    },
)

// Stand-in for HERE's backend: city clan RPCs (membership, switch rule, weekly points, invites, icons), in memory, for tests and the local start.
package de.zalverex.here.stubs

import de.zalverex.here.data.json
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal class Clan(val id: String, val name: String, val private: Boolean, var icon: String? = null)
/** One stay of [uid] in [clan]; [until] is null while it lasts. */
internal class Member(val uid: String, val clan: String, val from: Long, var until: Long? = null)
internal class ClanInvite(val code: String, val clan: String, val created: Long)

private const val WEEK = 7 * 86_400_000L
private fun Db.current(uid: String) = memberships.find { it.uid == uid && it.until == null }
private fun Db.weekStart() = Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate().with(DayOfWeek.MONDAY).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
/** 10 per post and 3 per reply written this week during the stay [m]. */
private fun Db.points(m: Member): Int {
    val from = maxOf(m.from, weekStart()); val until = m.until ?: Long.MAX_VALUE
    return 10 * posts.values.count { it.author == m.uid && it.created in from until until } + 3 * replies.values.count { it.author == m.uid && it.created in from until until }
}
private fun Db.weekly(clan: String) = memberships.filter { it.clan == clan }.sumOf { points(it) }
private fun Db.members(clan: String) = memberships.count { it.clan == clan && it.until == null }
private fun Db.ranking() = clans.values.filter { !it.private }.map { it to weekly(it.id) }.sortedByDescending { it.second }
private fun Db.memberClan(uid: String, id: String) = clans[id]?.takeIf { current(uid)?.clan == id } ?: fail(403, "Nur Mitglieder dieses Clans können das.")
private fun Db.invite(code: String) = invites[code.trim().uppercase()]?.let { clans[it.clan] } ?: fail(404, "Diese Einladung ist ungültig.")
private fun Db.checkSwitch(uid: String) {
    if (current(uid) != null) switchAt[uid]?.takeIf { it > now() }?.let { fail(400, "Ein Clanwechsel ist erst ab ${DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm 'Uhr'").withZone(ZoneId.of("Europe/Berlin")).format(Instant.ofEpochMilli(it))} möglich.") }
}
private fun Db.join(uid: String, clan: Clan) {
    val cur = current(uid); if (cur?.clan == clan.id) fail(400, "Du bist bereits in diesem Clan.")
    checkSwitch(uid); if (cur != null) { cur.until = now(); switchAt[uid] = now() + WEEK }
    memberships += Member(uid, clan.id, now())
}

internal val clanRpcs: Map<String, Rpc> = mapOf(
    "get_my_clan_memberships" to { uid, _ ->
        val cur = current(uid)?.clan; val ranks = ranking().map { it.first.id }
        arr(memberships.filter { it.uid == uid }.map { it.clan }.distinct().sortedBy { it != cur }.mapNotNull { clans[it] }.map { c -> val n = members(c.id)
            json("" to c.id, "clan_id" to c.id, "city_name" to c.name, "icon_path" to c.icon, "clan_level" to when { n < 3 -> "new"; n < 10 -> "active"; n < 25 -> "strong"; else -> "legend" },
                "is_private" to c.private, "is_current" to (c.id == cur), "member_count" to n, "weekly_points" to weekly(c.id), "weekly_rank" to if (c.private) null else ranks.indexOf(c.id) + 1,
                "my_points" to memberships.filter { it.uid == uid && it.clan == c.id }.sumOf { points(it) }, "switch_available_at" to switchAt[uid]?.let(::iso)) })
    },
    "get_clan_standings" to { _, _ -> arr(ranking().mapIndexed { i, (c, points) -> json("" to c.id, "clan_id" to c.id, "city_name" to c.name, "weekly_points" to points, "weekly_rank" to i + 1, "member_count" to members(c.id)) }) },
    "join_city_clan" to { uid, a ->
        val name = a.getString("clan_name").trim(); val clan = clans.values.find { it.name.equals(name, ignoreCase = true) } ?: fail(404, "Diesen Clan gibt es nicht.")
        if (clan.private) fail(403, "Diesem privaten Clan kannst du nur mit Einladung beitreten."); join(uid, clan); null
    },
    "create_city_clan" to { uid, a ->
        val name = a.getString("clan_name").trim(); if (name.length !in 3..32) fail(400, "Verwende 3–32 Zeichen für den Clannamen.")
        if (clans.values.any { it.name.equals(name, ignoreCase = true) }) fail(400, "Diesen Clannamen gibt es bereits."); checkSwitch(uid)
        Clan(newId(), name, a.optBoolean("is_private")).also { clans[it.id] = it; join(uid, it) }.id
    },
    "create_city_clan_invite" to { uid, a ->
        val clan = memberClan(uid, a.getString("target_clan_id")); val code = generateSequence { token().take(12).uppercase() }.first { it !in invites }
        invites[code] = ClanInvite(code, clan.id, now()); code
    },
    "get_city_clan_invites" to { uid, a -> val clan = memberClan(uid, a.getString("target_clan_id")); arr(invites.values.filter { it.clan == clan.id }.map { json("code" to it.code, "created_at" to iso(it.created)) }) },
    "preview_clan_invite" to { _, a -> val c = invite(a.getString("invite_code")); arr(listOf(json("clan_id" to c.id, "city_name" to c.name, "member_count" to members(c.id), "is_private" to c.private))) },
    "join_clan_by_invite" to { uid, a -> join(uid, invite(a.getString("invite_code"))); null },
    "set_city_clan_icon" to { uid, a -> val clan = memberClan(uid, a.getString("target_clan_id")); clan.icon = owned(uid, PUBLIC, a.getString("requested_path"), "clans/${clan.id}/"); null },
)

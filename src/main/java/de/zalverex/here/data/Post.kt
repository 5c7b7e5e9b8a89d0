/*
 * Post and Reply model the feed items; the file also holds the label maps, the text check shared
 * by posts and replies, and the relative age shown next to them.
 */
package de.zalverex.here.data

import java.time.Duration
import java.time.Instant

/** A short-lived post near the reader; [distance] is approximate, in meters. */
data class Post(
    val id: String,
    val authorId: String,
    val name: String,
    val body: String,
    val category: String?,
    val createdAt: Instant,
    val expiresAt: Instant,
    val distance: Int,
    val replies: Int,
    val own: Boolean,
    val images: List<String>,
    val avatar: String?,
)

data class Reply(val id: String, val authorId: String, val name: String, val body: String, val createdAt: Instant, val avatar: String?)

/**
 * mapOf keeps insertion order, so iterating these maps follows the order written here.
 */
val categories = mapOf("tip" to "Tipp", "question" to "Frage", "event" to "Event", "lost" to "Fundsache", "warning" to "Hinweis")
val reportReasons = listOf("Spam", "Belästigung oder Hass", "Gefährliche Inhalte", "Persönliche Daten", "Sonstiges")
val clanLevels = mapOf("new" to "Neuer Clan", "active" to "Aktiver Clan", "strong" to "Starker Clan", "legend" to "Legendärer Clan")

/** Trims a post or reply text and checks its length in code points. */
fun validatePost(text: String): String {
    val clean = text.trim()
    /**
     * Counts code points, so characters outside the BMP count once; a whitespace-only text is
     * empty after trimming and fails.
     */
    require(clean.isNotEmpty() && clean.codePointCount(0, clean.length) <= 280) { "Verwende 1–280 Zeichen." }
    return clean
}

fun ageLabel(at: Instant, now: Instant = Instant.now()): String {
    // A timestamp in the future gives a negative duration, clamped to 0, which shows as "gerade
    // eben".
    val minutes = Duration.between(at, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "gerade eben"
        minutes < 60 -> "vor $minutes Min."
        // Integer division floors: 150 minutes gives "vor 2 Std." and 3000 minutes gives "vor 2
        // T.".
        minutes < 24 * 60 -> "vor ${minutes / 60} Std."
        else -> "vor ${minutes / (24 * 60)} T."
    }
}

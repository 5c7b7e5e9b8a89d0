package de.zalverex.here.data

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

/** Builds a JSON object; a null value is written as JSON null. */
fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

/** A string field, or null when it is missing, JSON null or blank. */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
/**
 * The JVM name keeps this from clashing with the extension, which compiles to the same signature.
 */
@JvmName("textOf") fun text(o: JSONObject, key: String) = o.text(key)

fun JSONObject.array(key: String): JSONArray? = optJSONArray(key)
/**
 * A null array gives an empty list; entries that are not objects are skipped.
 */
fun rows(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
/**
 * Blank entries are dropped.
 */
fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it)?.takeIf(String::isNotBlank) }
@JvmName("stringsOf") fun JSONArray?.strings() = strings(this)

/** Reads ISO-8601 timestamps with offset, also in the database's form with a space. */
fun parseInstant(value: String): Instant = OffsetDateTime.parse(value.trim().replace(' ', 'T')).toInstant()

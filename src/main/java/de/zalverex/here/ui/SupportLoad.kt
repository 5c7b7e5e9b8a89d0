/*
 * Refreshes the support ticket view and keeps signed image links cached with an expiry time, so
 * only new or expired paths are signed again.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.array
import de.zalverex.here.data.strings
import org.json.JSONArray
import org.json.JSONObject

/** Loads the ticket's rows and signs the image paths whose links have expired. */
internal suspend fun load(model: HereViewModel, imageUrls: MutableState<Map<String, Pair<Long, String>>>, rows: MutableState<List<JSONObject>>, error: MutableState<String?>) {
    val data = de.zalverex.here.data.rows(model.repository.rpc("get_support_ticket") as JSONArray)
    val urls = imageUrls.value.toMutableMap()
    // An unknown path counts as expiry 0, so it is signed. A path shared by several rows is signed
    // once.
    data.flatMap { strings(it.array("image_paths")) }.distinct().filter { (urls[it]?.first ?: 0L) < System.currentTimeMillis() }
        .forEach { path -> urls[path] = System.currentTimeMillis() + 50 * 60 * 1000L to model.repository.supportImage(path) }
    rows.value = data; imageUrls.value = urls; error.value = null
}

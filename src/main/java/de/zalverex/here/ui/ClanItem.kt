/*
 * Wraps the clan card body in a CardBlock for use as a lazy-list item, passing the view model and
 * shared states straight through. A new card content object is built on each invocation and
 * applied to the CardBlock's receiver.
 */
package de.zalverex.here.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.zalverex.here.HereViewModel

import org.json.JSONObject

/** List item wrapping the current clan's card. */
internal class ClanItem(
    private val current: JSONObject,
    private val model: HereViewModel,
    private val privateIds: MutableState<Set<String>>,
    private val level: MutableState<String>,
    private val manage: MutableState<JSONObject?>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        CardBlock { ClanCardContent(current, model, privateIds, level, manage)(this) }
    }
}

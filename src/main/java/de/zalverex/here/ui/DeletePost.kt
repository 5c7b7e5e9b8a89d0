/*
 * Suspend action that deletes the post through the delete_own_post RPC, refreshes the feed, then
 * calls done; a throwing RPC skips both.
 */
package de.zalverex.here.ui

import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Post
import de.zalverex.here.data.json

internal class DeletePost(private val model: HereViewModel, private val post: Post, private val done: ()->Unit) : suspend () -> Unit { override suspend operator fun invoke() { model.repository.rpc("delete_own_post", json("target_post_id" to post.id)); model.refreshFeed(); done() } }

/*
 * Suspend action that sends a reply, clears the input, reloads this thread's replies and then
 * refreshes the feed.
 */
package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel
import de.zalverex.here.data.Post
import de.zalverex.here.data.Reply

/**
 * The input is cleared only after reply returns, so a failing send keeps the draft.
 */
internal class SubmitReply(private val model: HereViewModel, private val post: Post, private val text: MutableState<String>, private val replies: MutableState<List<Reply>>, private val loading: MutableState<Boolean>) : suspend () -> Unit { override suspend operator fun invoke() { model.repository.reply(post.id,text.value); text.value=""; reload(model,post,replies,loading); model.refreshFeed() } }

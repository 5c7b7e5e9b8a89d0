package de.zalverex.here.ui

import androidx.compose.runtime.MutableState
import de.zalverex.here.data.Reply

// Opens the report/block dialog for a reply.
internal class ReplySafetyClick(private val reply: Reply, private val safety: MutableState<Triple<String,String,String>?>) : () -> Unit { override fun invoke() { safety.value=Triple("reply",reply.id,reply.authorId) } }

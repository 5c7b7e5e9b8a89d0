/*
 * Compresses the picked images with a size argument of 512, uploads the first result through the
 * view model's repository, stores the returned string in avatar, then clears the picked list.
 */
package de.zalverex.here.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

internal class AvatarPicker(
    private val model: HereViewModel,
    private val context: Context,
    private val images: MutableState<List<Uri>>,
    private val avatar: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Only the first picked image is uploaded as the avatar.
        val media = compressImages(
            context,
            images.value,
            512,
        ).first()
        avatar.value = model.repository.avatar(media)
        // This runs only after the upload returns, so a failed upload leaves the selection in
        // place.
        images.value = emptyList()
    }
}

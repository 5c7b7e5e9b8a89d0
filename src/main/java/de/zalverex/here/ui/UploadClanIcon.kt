/*
 * Compresses the selected images at size 512, uploads the first as the clan icon, then clears the
 * selection and sets a notice.
 */
package de.zalverex.here.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import de.zalverex.here.HereViewModel

suspend fun uploadClanIcon(
    model: HereViewModel,
    id: String?,
    context: Context,
    images: MutableState<List<Uri>>,
) {
    // Throws if id is null or the compressed list is empty; the selection is cleared only after
    // the upload returns.
    model.repository.clanIcon(id!!, compressImages(context, images.value, 512).first())
    images.value = emptyList()
    model.notice = "Clanbild gespeichert."
}

/*
 * Shared Compose building blocks for the app's screens, plus a few helpers that run outside
 * composition. Most functions are thin wrappers that fix sizes, spacing and shapes so screens look
 * alike, and the picture views load images with Coil's AsyncImage. Picked images flow one way.
 * Attachments collects content Uris through the system picker and reports the list up through
 * onChange. compressImages turns those Uris into JPEG byte arrays on the IO dispatcher.
 * uploadSupportImagesBlocking then passes the bytes to the repository.
 */
package de.zalverex.here.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.zalverex.here.HereViewModel
import de.zalverex.here.MainActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

val Primary = Color(0xFF151515)
val Magma = Color(0xFFC2361F)

/**
 * Keyed on model, so recompositions get the same ScreenTask, and only a different model instance
 * creates a new one.
 */
@Composable fun rememberTask(model: HereViewModel) = remember(model) { ScreenTask(model) }

@Composable fun HereSnackbar(host: SnackbarHostState) = SnackbarHost(host)

@Composable fun Splash(done: () -> Unit) {
    // Runs once while the splash stays composed; if the splash leaves composition within the 900
    // ms, the effect is cancelled and done is not called.
    LaunchedEffect(Unit) { delay(900); done() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) { Wordmark() }
}

@Composable fun Wordmark() = Text("HERE", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)

@Composable fun Heading(title: String, subtitle: String? = null) = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/**
 * The keyboard type is chosen in order, and secure wins over emailKeyboard: secure = true with
 * emailKeyboard = true gives the password keyboard. multiline turns off singleLine and asks for at
 * least three lines.
 */
@Composable fun Field(label: String, value: String, onValueChange: (String) -> Unit, secure: Boolean = false, emailKeyboard: Boolean = false, multiline: Boolean = false) =
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = !multiline, minLines = if (multiline) 3 else 1,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else if (emailKeyboard) KeyboardType.Email else KeyboardType.Text),
    )

@Composable fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().height(52.dp), enabled = enabled) { Text(text) }

@Composable fun CardBlock(content: @Composable ColumnScope.() -> Unit) =
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }

@Composable fun EmptyState(title: String, text: String, action: @Composable () -> Unit = {}) =
    Column(Modifier.fillMaxWidth().padding(vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
        action()
    }

@Composable fun ConfirmDialog(title: String, text: String, dismiss: () -> Unit, confirm: () -> Unit) = AlertDialog(
    onDismissRequest = dismiss, title = { Text(title) }, text = { Text(text) },
    confirmButton = { TextButton(confirm) { Text("Bestätigen") } }, dismissButton = { TextButton(dismiss) { Text("Abbrechen") } },
)

/**
 * Overload with a cap of four images.
 */
@Composable fun Attachments(images: List<Uri>, onChange: (List<Uri>) -> Unit) = Attachments(images, onChange, 4)

/** Picked images with a button to add more, up to [maxCount]; tapping an image removes it. */
@Composable fun Attachments(images: List<Uri>, onChange: (List<Uri>) -> Unit, maxCount: Int) {
    // New picks are appended after the current ones, duplicates are dropped keeping the first, and
    // the result is cut to maxCount. Example with maxCount 4: images [a, b, c] and picked [c, d,
    // e] give [a, b, c, d], so e is lost. A cancelled picker gives an empty pick and just reports
    // the current list again.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { picked -> onChange((images + picked).distinct().take(maxCount)) }
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Tapping a thumbnail reports the list minus that Uri; the content description names that
        // removal action.
        images.forEach { uri -> AsyncImage(uri, "Bild entfernen", Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onChange(images - uri) }, contentScale = ContentScale.Crop) }
        // The add button disappears once maxCount images are shown; with a cap of one it is
        // labelled as choosing a single picture.
        if (images.size < maxCount) TextButton({ picker.launch("image/*") }) { Text(if (maxCount == 1) "Bild wählen" else "Bild hinzufügen") }
    }
}

/**
 * url is read when the box composes; null leaves only the empty circle in the surface-variant
 * colour.
 */
@Composable fun SelectedImage(url: () -> String?, modifier: Modifier) =
    Box(modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)) { url()?.let { AsyncImage(it, "Profilbild", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } }

@Composable fun MediaStrip(urls: List<String>) = Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
    urls.forEach { AsyncImage(it, "Bild", Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop) }
}

/** The picture at [url], or the first letter of [name] on a plain circle. */
@Composable fun Avatar(url: String?, name: String, size: Int) = Box(Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
    // The letter is drawn first and the image is laid over it, so the letter shows while the image
    // loads or when url is null.
    Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold)
    url?.let { AsyncImage(it, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}

/**
 * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the receiving app each time.
 */
fun share(context: Context, text: String) =
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Teilen"))

/** Decodes each picked image, scales its longer side down to [maxSize] and encodes it as JPEG. */
suspend fun compressImages(context: Context, images: List<Uri>, maxSize: Int = 1600): List<ByteArray> = withContext(Dispatchers.IO) {
    images.map { uri ->
        val source = requireNotNull(context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)) { "Das Bild konnte nicht gelesen werden." }
        // The scale is capped at 1, so images are only ever shrunk. Example: a 4000×3000 image
        // with maxSize 1600 gives 1600 / 4000 = 0.4 and becomes 1600×1200, while a 1200×900 image
        // keeps scale 1.
        val scale = minOf(1f, maxSize.toFloat() / maxOf(source.width, source.height))
        // coerceAtLeast(1) keeps extreme strips from collapsing to zero pixels: 10000×3 at scale
        // 0.16 would be 1600×0 and becomes 1600×1. Unscaled images reuse the decoded bitmap.
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true) else source
        // Every image is re-encoded as JPEG at quality 82, including those that needed no scaling.
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    }
}

/** Uploads a support message's images for [ticketId] and gives their storage paths. */
suspend fun uploadSupportImagesBlocking(context: Context, ticketId: String, images: List<Uri>): List<String> =
    if (images.isEmpty()) emptyList() else (context as MainActivity).model.repository.supportImages(ticketId, compressImages(context, images))

package de.zalverex.here

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.SecretStore
import de.zalverex.here.stubs.StandInServer
import androidx.test.espresso.IdlingPolicies
import java.io.ByteArrayOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode

/** Starts the stand-in server and MainActivity; the helpers walk the app as a person would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HereTestBase {
    init {
        // One test JVM at a time owns the server's port on this machine; the lock lasts until the JVM ends.
        if (System.getProperties()["here.port.lock"] == null) System.getProperties()["here.port.lock"] =
            FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "here-stand-in.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock()
        StandInServer.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Read from the activity on each use, never cached.
     */
    val model get() = compose.activity.model

    // The feed, chat and support screens poll in endless loops, so the test clock never idles by itself: it is moved by hand.
    // A check that finds the app busy counts as "not yet": the clock moves on and the check runs again.
    @Before fun manualClock() { compose.mainClock.autoAdvance = false; IdlingPolicies.setMasterPolicyTimeout(3, TimeUnit.SECONDS) }

    /** Waits for [condition] while the app's clock moves on in small steps and the main looper runs what was posted to it. */
    fun until(seconds: Long = 60, condition: () -> Boolean) = compose.waitUntil(seconds * 1000) {
        // The timeout is real time, not the 50 ms steps of the app clock.
        compose.mainClock.advanceTimeBy(50); ShadowLooper.idleMainLooper(); runCatching(condition).getOrDefault(false)
    }

    /**
     * Without substring, the whole text of a node must match.
     */
    fun waitFor(text: String, substring: Boolean = false, seconds: Long = 60) = until(seconds) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the first enabled clickable node with [text], once there is one. */
    fun click(text: String) {
        // Disabled duplicates are skipped; index 0 is the first match in tree order.
        val target = hasText(text) and hasClickAction() and isEnabled()
        until { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Clears the field first, so the text replaces the previous input.
     */
    fun type(label: String, text: String) { waitFor(label); compose.onNode(hasSetTextAction() and hasText(label)).apply { performTextClearance(); performTextInput(text) } }

    /** Hands a link to MainActivity as Android does for a running activity. */
    fun deliver(link: String) = compose.runOnUiThread {
        // Activity.onNewIntent is protected, hence the reflective call on the UI thread.
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** Clicks [button], then answers the image picker with a small PNG (8 × 6), as the gallery would. */
    fun pickImage(button: String) {
        // A new URI per call, so each image gets its own registered stream.
        val uri = Uri.parse("content://test/${System.nanoTime()}.png"); val shadow = shadowOf(compose.activity)
        // PNG is lossless, so quality 100 has no effect.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
        click(button); until { shadow.peekNextStartedActivityForResult() != null }
        compose.runOnUiThread { shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Three onboarding pages lead to the login screen.
     */
    fun skipOnboarding() { click("Weiter"); click("Weiter"); click("Los geht’s"); waitFor("Schön, dass du hier bist.") }

    /** Onboarding, then a fresh guest account; ends on the nearby tab. */
    fun startAsGuest() { skipOnboarding(); click("Ohne Registrierung fortfahren"); until { model.account != null }; waitFor("Nearby") }

    /** Runs a repository call the way a screen would, on the test thread. */
    fun <T> repo(block: suspend HereRepository.() -> T): T = runBlocking { model.repository.block() }

    /** A fresh install of the app: its own repository on its own store, or on [store]. */
    fun install(store: SecretStore = MemoryStore()) = HereRepository("http://localhost:54321", StandInServer.ANON_KEY, store)

    /** A second person: a fresh install, signed in as a fresh guest. */
    fun otherPerson() = install().also { runBlocking { it.guest() } }
}

class MemoryStore : SecretStore {
    private val values = mutableMapOf<String, String>()
    override fun read(key: String) = values[key]
    /**
     * A null value removes the key, so read returns null afterwards.
     */
    override fun write(key: String, value: String?) { if (value == null) values.remove(key) else values[key] = value }
}

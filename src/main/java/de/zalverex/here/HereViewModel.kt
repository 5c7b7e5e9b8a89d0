/*
 * Holds the Compose-observable state every screen reads and routes each action to the repository.
 * Every sign-in path (restore, login, signup, code confirmation, password recovery, the auth deep
 * link, logout, account deletion) ends in switchAccount, which swaps the account and wipes the
 * feed, the selections and the name together. Fire-and-forget work goes through task, which turns
 * an exception into the notice string, while the Result-returning profile methods hand failures
 * back to their caller. The feed depends on location: refreshFeed always reloads activity but
 * loads nearby posts only once a fix is stored.
 */
package de.zalverex.here

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.zalverex.here.data.Account
import de.zalverex.here.data.Friend
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.Invite
import de.zalverex.here.data.Post
import de.zalverex.here.data.json
import de.zalverex.here.data.rows
import de.zalverex.here.data.text
import de.zalverex.here.ui.FeedRefreshLoop
import de.zalverex.here.ui.compressImages
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/** What the settings screen shows of the signed-in profile. */
data class Profile(val isGuest: Boolean, val avatarPaths: List<String>)

/** The state every screen reads; it outlives the activity and talks only to [repository]. */
class HereViewModel(application: Application, val repository: HereRepository) : AndroidViewModel(application) {
    /**
     * In this class the store holds only the onboarding_done flag, which is read once at
     * construction and rewritten by finishOnboarding and showOnboarding.
     */
    private val preferences = application.getSharedPreferences("here", Context.MODE_PRIVATE)

    /**
     * A single message slot: a newer notice replaces an unread older one until clearNotice sets it
     * back to null.
     */
    var notice by mutableStateOf<String?>(null)
    var onboardingDone by mutableStateOf(preferences.getBoolean("onboarding_done", false))
        private set
    var recoveryRequested by mutableStateOf(false)
    /**
     * session and account change only in switchAccount, and always to the same value.
     */
    var session by mutableStateOf<Account?>(null)
        private set
    var account by mutableStateOf<Account?>(null)
        private set
    /**
     * Incremented on every switchAccount, even when the new account is null or equal to the old
     * one, so observers can tell one session from the next.
     */
    var sessionVersion by mutableIntStateOf(0)
        private set
    var userName by mutableStateOf("")
        private set
    var pendingInvite by mutableStateOf<Invite?>(null)
    var selectedPost by mutableStateOf<Post?>(null)
    var selectedFriend by mutableStateOf<Friend?>(null)
    var location by mutableStateOf<Location?>(null)
        private set
    /**
     * Passed unchanged to repository.nearby; a new value takes effect only on the next
     * refreshFeed.
     */
    var radius by mutableIntStateOf(5000)
    var posts by mutableStateOf<List<Post>>(emptyList())
        private set
    var activity by mutableStateOf<List<Post>>(emptyList())
        private set
    var feedBusy by mutableStateOf(false)
        private set
    var supportOpen by mutableStateOf(false)
        private set
    /**
     * False both for a full account and when nobody is signed in.
     */
    val isGuestAccount get() = account?.guest == true

    /**
     * The stored session is restored asynchronously, so account stays null until restore returns;
     * a failing restore becomes the notice and leaves it null.
     */
    init { task { switchAccount(repository.restore()) } }

    fun clearNotice() { notice = null }

    /** Runs [block] in the model's scope; a failure becomes the notice. */
    fun task(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Cancellation is rethrown so a cleared model is not reported as an error; an
            // exception without a message falls back to a generic text.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { notice = e.message ?: "Etwas ist schiefgelaufen." }
        }
    }

    fun finishOnboarding() { preferences.edit().putBoolean("onboarding_done", true).apply(); onboardingDone = true }
    fun showOnboarding() { preferences.edit().putBoolean("onboarding_done", false).apply(); onboardingDone = false }

    /** Makes [value] the signed-in account and drops everything that belonged to the previous one. */
    fun switchAccount(value: Account?) {
        session = value; account = value; sessionVersion += 1
        posts = emptyList(); activity = emptyList(); selectedPost = null; selectedFriend = null; userName = ""
    }

    /**
     * Always returns true; a failed login throws before switchAccount runs, so the previous
     * account stays.
     */
    suspend fun login(email: String, password: String): Boolean { switchAccount(repository.login(email, password)); return true }

    /** Null when the account is active at once, otherwise the address that awaits its code. */
    suspend fun signup(email: String, password: String): String? {
        switchAccount(repository.signup(email, password) ?: return email.trim().lowercase()); return null
    }

    suspend fun requestPasswordReset(email: String): Boolean {
        repository.resetPassword(email)
        // The same notice is shown whether or not an account exists for the address.
        notice = "Wenn ein Konto existiert, erhältst du einen Link und einen Code per E-Mail."
        return true
    }

    /** Confirms a signup or reset code; a reset then asks for the new password. */
    suspend fun completeEmailCode(email: String, code: String, purpose: String, password: String): Boolean {
        // Only "reset" maps to "recovery"; every other purpose is verified as "signup".
        switchAccount(repository.verifyEmail(email, code, if (purpose == "reset") "recovery" else "signup"))
        // Reached only when verification did not throw, so a wrong code never opens the
        // new-password step.
        recoveryRequested = purpose == "reset"
        return true
    }

    suspend fun resendEmailCode(email: String, purpose: String) {
        if (purpose == "reset") repository.resetPassword(email) else repository.resendConfirmation(email)
        notice = "Wenn die Adresse bestätigt werden kann, erhältst du eine neue E-Mail."
    }

    suspend fun completePasswordRecovery(password: String) {
        // recoveryRequested is cleared only after setPassword succeeds, so a failure keeps the
        // recovery step open.
        switchAccount(repository.setPassword(password)); recoveryRequested = false; notice = "Passwort gespeichert."
    }

    suspend fun loginWithProvider(provider: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(repository.oauthUrl(provider))))
    }

    /** A deep link: the sign-in callback, or an invite of any kind. */
    fun handleLink(uri: Uri) {
        if (uri.scheme == "here" && uri.host == "auth") task {
            val (value, recovery) = repository.callback(uri)
            // recoveryRequested is set after switchAccount, from the flag the callback returned.
            switchAccount(value); recoveryRequested = recovery
        } else pendingInvite = Invite.parse(uri.toString()) ?: run { notice = "Dieser Link ist ungültig."; null }
    }

    suspend fun loadProfile(): Profile? {
        val current = account ?: return null
        // userName is updated before the profile RPC, so it stays updated even when that call
        // fails.
        userName = repository.profileName()
        // The cast throws when the RPC result is not an array; with no row, or a blank
        // avatar_path, the avatar list is empty.
        val row = rows(repository.rpc("get_my_profile") as JSONArray).firstOrNull()
        return Profile(current.guest, listOfNotNull(row?.text("avatar_path")))
    }

    suspend fun saveProfileName(value: String): Result<Unit> = runCatching {
        // The trimmed name is stored locally only after the RPC returned.
        repository.rpc("set_my_display_name", json("display_name" to value.trim())); userName = value.trim()
    }
    suspend fun rename(value: String) = saveProfileName(value)
    suspend fun attachEmail(email: String): Result<Unit> = runCatching { repository.upgrade(email); Unit }
    suspend fun setPassword(password: String): Result<Unit> = runCatching { switchAccount(repository.setPassword(password)) }
    /**
     * Only the first compressed file is uploaded; the Result carries what repository.avatar
     * returns.
     */
    suspend fun setProfileImage(image: Uri): Result<String> = runCatching { repository.avatar(compressImages(getApplication(), listOf(image), 512).first()) }
    suspend fun removeProfileImage(): Result<Unit> = runCatching { repository.rpc("set_my_avatar", json("requested_path" to null)); Unit }
    /**
     * The local account is dropped only after the server-side deletion succeeded.
     */
    suspend fun deleteMyAccount(): Result<Unit> = runCatching { repository.deleteAccount(); switchAccount(null) }
    /**
     * Switches to whatever logout returns, which need not be null.
     */
    suspend fun logout(): Result<Unit> = runCatching { switchAccount(repository.logout()) }

    /** Asks for one coarse fix; the feed reloads when it arrives. */
    fun locate() = task { location = locateOnce(getApplication()) }

    suspend fun refreshFeed() {
        // feedBusy is reset in finally, so a failed load never leaves it stuck at true.
        feedBusy = true
        try {
            // Activity is fetched first; if it throws, nearby posts are not requested.
            activity = repository.activity()
            // Without a location, posts keep their previous value, which is empty right after
            // switchAccount.
            location?.let { posts = repository.nearby(it.latitude, it.longitude, radius) }
        } finally { feedBusy = false }
    }

    /** Loads the feed once, or with [periodic] keeps refreshing it until cancelled. */
    suspend fun loadAll(periodic: Boolean) = coroutineScope { if (periodic) FeedRefreshLoop(this@HereViewModel)(this) else refreshFeed() }

    suspend fun sendPost(text: String, category: String?, minutes: Int, ai: Boolean, images: List<Uri>, context: Context, done: () -> Unit) {
        // The exception's message reaches the user as the notice when this runs through task.
        val here = location ?: throw IllegalStateException("Dein Standort ist noch nicht bekannt.")
        repository.createPost(text, category, minutes, here.latitude, here.longitude, ai, compressImages(context, images))
        // done runs only after the post was created and the feed reloaded; a failing refresh skips
        // it although the post exists.
        refreshFeed(); done()
    }

    suspend fun refreshSupportBadge() {
        // True only when the first ticket row has a non-blank status other than "closed"; no rows
        // means false.
        supportOpen = rows(repository.rpc("get_support_ticket") as JSONArray).firstOrNull()?.text("ticket_status").let { it != null && it != "closed" }
    }
}

/*
 * Talks to one backend over HTTP for sign-in, nearby posts, friends, end-to-end encrypted chat and
 * support uploads, and keeps the session in SecretStore. Each suspend method wrapped in locked
 * moves to the IO dispatcher and holds one mutex while it calls private blocking helpers. request
 * gets a valid token through token and refresh and retries once after a 401, while wire makes the
 * raw HTTP call and parses the JSON reply. Because the mutex is not reentrant, code inside locked
 * must use the private and *Now helpers and never another locked method.
 */
package de.zalverex.here.data

import android.net.Uri
import de.zalverex.here.crypto.ChatIdentity
import de.zalverex.here.crypto.ChatKeys
import de.zalverex.here.crypto.PrivateChatCrypto
import de.zalverex.here.crypto.b64
import de.zalverex.here.crypto.randomBytes
import de.zalverex.here.crypto.sha256
import de.zalverex.here.crypto.unb64
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * If baseUrl or anonKey is blank, every network call fails in wire with IllegalStateException. The
 * default client waits 15 seconds to connect and 25 seconds for reads.
 */
class HereRepository(
    val baseUrl: String,
    private val anonKey: String,
    private val store: SecretStore,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Serializes every locked operation, so session, loaded and pending are read and written by
     * one coroutine at a time.
     */
    private val mutex = Mutex()
    /**
     * Makes readSession load the stored session only once; save also sets it, so a value written
     * in memory is never replaced by an older read from the store.
     */
    private var loaded = false
    /**
     * In-memory copy of the stored session; null means signed out.
     */
    private var session: Session? = null
    // Sealed chat envelopes kept per client message id so a retried send reuses the same ciphertext.
    private val pending = mutableMapOf<String, Triple<String, String, JSONObject>>()

    private fun readSession() {
        if (!loaded) { session = store.read("session")?.let { Session.decode(JSONObject(it)) }; loaded = true }
    }
    /**
     * Persists the session, or removes it when given null, and drops all pending envelopes, so a
     * retried send never reuses ciphertext sealed under another account.
     */
    private fun save(value: Session?) {
        store.write("session", value?.encode()?.toString()); session = value; loaded = true; pending.clear()
    }
    /**
     * Blocking HTTP call with no token logic of its own. Byte uploads are sent as JPEG and take
     * precedence over body, and a null body sends no payload. The return value is JSONObject.NULL
     * for an empty response, otherwise whatever JSON value the body parses to: an object, an
     * array, a string, a number or a boolean.
     */
    private fun wire(path: String, method: String = "POST", body: Any? = json(), access: String? = null, bytes: ByteArray? = null): Any {
        if (baseUrl.isBlank() || anonKey.isBlank()) throw IllegalStateException("Die Serververbindung ist noch nicht konfiguriert.")
        val builder = Request.Builder().url(baseUrl.trimEnd(*charArrayOf()) + path).header("apikey", anonKey).header("User-Agent", "HERE-Android/0.1")
        if (access != null) builder.header("Authorization", "Bearer $access")
        val requestBody = when {
            bytes != null -> bytes.toRequestBody("image/jpeg".toMediaType())
            body == null -> null
            else -> body.toString().toRequestBody("application/json".toMediaType())
        }
        // Sent only with uploads, so uploading to a storage path that already exists is not meant
        // to overwrite it.
        if (bytes != null) builder.header("x-upsert", "false")
        // GET and HEAD requests never carry a body, even when body has its default value.
        builder.method(method, if (method in listOf("GET", "HEAD")) null else requestBody)
        client.newCall(builder.build()).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Any non-2xx status becomes an ApiError that keeps the code, so request can tell a
            // 401 from other failures. If the error body is not JSON, apiErrorMessage receives
            // null.
            if (!response.isSuccessful) throw ApiError(response.code, apiErrorMessage(response.code, runCatching { JSONObject(raw) }.getOrNull()))
            return if (raw.isBlank()) JSONObject.NULL else JSONTokener(raw).nextValue()
        }
    }
    /**
     * Trades the refresh token for a new session. Unlike save, it leaves pending alone, so
     * envelopes waiting for a retry survive a token refresh.
     */
    private fun refresh(): Session {
        val previous = session ?: throw IllegalArgumentException("Bitte melde dich zuerst an.")
        val wireSession = Session.decode(wire("/auth/v1/token?grant_type=refresh_token", body = json("refresh_token" to previous.refresh)) as JSONObject)
        // A refresh must never switch to another user, because that would mix up state kept per
        // account, such as chat seeds and pins.
        if (wireSession.account.userId != previous.account.userId) throw IllegalStateException("Die Sitzung gehört zu einem anderen Konto.")
        store.write("session", wireSession.encode().toString()); session = wireSession; return wireSession
    }
    /**
     * Returns a session whose access token is valid for at least the next minute. For example,
     * with the clock at 1000 seconds, an expiry of 1050 is within 1000 + 60, so refresh runs
     * first.
     */
    private fun token(): Session {
        readSession(); val current = session ?: throw IllegalArgumentException("Bitte melde dich zuerst an.")
        return if (current.expires <= (System.currentTimeMillis() / 1000) + 60) refresh() else current
    }
    /**
     * Authenticated call. Only an ApiError with status 401 leads to one refresh and one retry.
     * Every other error, or a second failure, reaches the caller through getOrThrow.
     */
    private fun request(path: String, body: Any? = json(), method: String = "POST", bytes: ByteArray? = null): Any {
        val initial = token()
        return runCatching { wire(path, method, body, initial.access, bytes) }.recoverCatching { error ->
            if (!(error is ApiError && error.status == 401)) throw error
            // The retry is only sent if the refreshed session still belongs to the user the
            // request started with.
            val current = refresh(); if (current.account.userId != initial.account.userId) throw IllegalStateException("Check failed.")
            wire(path, method, body, current.access, bytes)
        }.getOrThrow()
    }
    /**
     * Unlocked RPC helper for use inside locked blocks. The public rpc wraps it for outside
     * callers.
     */
    private fun rpcNow(name: String, body: JSONObject = json()): Any = request("/rest/v1/rpc/$name", body)
    suspend fun rpc(name: String, body: JSONObject = json()): Any = locked { rpcNow(name, body) }
    // Runs the block on the IO dispatcher while holding the repository mutex.
    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) { mutex.withLock { block() } }
    /**
     * Reads only the stored session, with no network call and no token refresh.
     */
    suspend fun restore(): Account? = locked { readSession(); session?.account }
    suspend fun currentAccount(): Account = locked { token().account }
    /**
     * Returns the server-side display name. If the server returns null or a blank value, it picks
     * a name from 1000 to 9999, such as QuietFox4821, stores it through ensure_profile and returns
     * it.
     */
    private fun profileNameNow(): String {
        rpcNow("get_my_display_name").takeIf { it != JSONObject.NULL && it.toString().isNotBlank() }?.let { return it.toString() }
        val fallback = "QuietFox${(1000..9999).random()}"
        rpcNow("ensure_profile", json("display_name" to fallback)); return fallback
    }
    suspend fun profileName(): String = locked { profileNameNow() }
    /**
     * Creates an anonymous account through signup only when there is no session. It then makes
     * sure the token is fresh and a profile name exists.
     */
    suspend fun guest(): Account = locked {
        readSession(); if (session == null) save(Session.decode(wire("/auth/v1/signup") as JSONObject))
        val value = token(); profileNameNow(); value.account
    }
    /**
     * Before a different account replaces a guest session, the guest session is saved under
     * guest_backup so logout can bring it back. Switching to the same user id makes no backup.
     */
    private fun acceptLogin(value: Session): Account {
        readSession()
        session?.takeIf { it.account.guest && it.account.userId != value.account.userId }?.let { store.write("guest_backup", it.encode().toString()) }
        save(value); return value.account
    }
    /**
     * The email is trimmed and lowercased, but the password is sent exactly as typed.
     */
    suspend fun login(email: String, password: String): Account = locked {
        require(email.trim().contains('@') && password.isNotEmpty()) { "Gib E-Mail-Adresse und Passwort ein." }
        acceptLogin(Session.decode(wire("/auth/v1/token?grant_type=password", body = json("email" to email.trim().lowercase(), "password" to password)) as JSONObject))
    }
    /**
     * Returns null when the reply has no access_token. In that case no session is stored and the
     * current one stays in place.
     */
    suspend fun signup(email: String, password: String): Account? = locked {
        require(email.contains('@') && password.length >= 8) { "Gültige E-Mail und mindestens 8 Zeichen als Passwort verwenden." }
        val response = wire("/auth/v1/signup?redirect_to=here%3A%2F%2Fauth%2Fcallback", body = json("email" to email.trim().lowercase(), "password" to password)) as JSONObject
        if (response.has("access_token")) acceptLogin(Session.decode(response)) else null
    }
    suspend fun resetPassword(email: String): Any = locked { require(email.contains('@')) { "Gib eine gültige E-Mail-Adresse ein." }; wire("/auth/v1/recover?redirect_to=here%3A%2F%2Fauth%2Fcallback", body = json("email" to email.trim())) }
    suspend fun resendConfirmation(email: String): Any = locked { require(email.trim().contains('@')) { "Gib eine gültige E-Mail-Adresse ein." }; wire("/auth/v1/resend?redirect_to=here%3A%2F%2Fauth%2Fcallback", body = json("email" to email.trim().lowercase(), "type" to "signup")) }
    /**
     * Whitespace is stripped from the code before checking it, so "123 456" becomes "123456". That
     * passes because it has 6 to 10 digits.
     */
    suspend fun verifyEmail(email: String, code: String, type: String): Account = locked {
        require(type in listOf("signup", "recovery")) { "Ungültige Bestätigung." }
        val clean = code.filterNot(Char::isWhitespace); require(clean.length in 6..10 && clean.all { it in '0'..'9' }) { "" }
        acceptLogin(Session.decode(wire("/auth/v1/verify", body = json("email" to email.trim().lowercase(), "token" to clean, "type" to type)) as JSONObject))
    }
    /**
     * Only allowed for a guest account. It asks the server to attach the email, but the stored
     * session is left unchanged.
     */
    suspend fun upgrade(email: String): Any = locked {
        require(token().account.guest && email.contains('@')) { "Gib eine gültige E-Mail-Adresse für dein Gastkonto ein." }
        request("/auth/v1/user?redirect_to=here%3A%2F%2Fauth%2Fcallback", json("email" to email.trim()), "PUT")
    }
    suspend fun setPassword(password: String): Account = locked {
        require(password.length >= 8) { "Das Passwort braucht mindestens 8 Zeichen." }
        val user = request("/auth/v1/user", method = "GET") as JSONObject
        // A missing is_anonymous flag counts as anonymous, so the password is only set for a user
        // the server says is not anonymous.
        require(!user.optBoolean("is_anonymous", true)) { "Bestätige zuerst deine E-Mail-Adresse, bevor du ein Passwort festlegst." }
        val updated = request("/auth/v1/user", json("password" to password), "PUT") as JSONObject
        // Builds a new Account from the server's user object and saves it into the current
        // session, which also clears pending envelopes.
        Account(updated.getString(""), updated.optBoolean("is_anonymous"), updated.text("email")).also { save(requireNotNull(session).copy(account = it)) }
    }
    suspend fun checkAccount(): Account = locked {
        val user = request("/auth/v1/user", method = "GET") as JSONObject
        Account(user.getString(""), user.optBoolean("is_anonymous"), user.text("email")).also { save(requireNotNull(session).copy(account = it)) }
    }
    /**
     * A failed server logout is ignored. Locally the guest backup, or null if there is none,
     * becomes the session, and the backup is removed, so it can be restored only once.
     */
    suspend fun logout(): Account? = locked { readSession(); try { request("/auth/v1/logout") } catch (e: Exception) {}; val backup = store.read("guest_backup")?.let { Session.decode(JSONObject(it)) }; save(backup); store.write("guest_backup", null); backup?.account }
    /**
     * Clears local state only if the RPC returns exactly Boolean true; any other reply throws and
     * keeps the session.
     */
    suspend fun deleteAccount() = locked { check(rpcNow("delete_own_account") == true) { "Das Konto konnte nicht gelöscht werden." }; save(null); store.write("guest_backup", null) }
    /**
     * Unauthenticated settings lookup. It returns those of google and discord whose flag under
     * external is true.
     */
    suspend fun providers(): Set<String> = locked { val response = wire("/auth/v1/settings", "GET") as JSONObject; val external = response.getJSONObject("external"); setOf("google", "discord").filterTo(mutableSetOf()) { external.optBoolean(it) } }
    /**
     * Starts a PKCE sign-in. The verifier and its start time are stored so callbackUrl can
     * exchange the returned code within ten minutes.
     */
    suspend fun oauthUrl(provider: String): String = locked {
        require(provider in listOf("google", "discord")) { "Dieser Anmeldeanbieter wird nicht unterstützt." }
        // 32 random bytes encode to a 43-character URL-safe verifier with no padding.
        val verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
        store.write("oauth_verifier", verifier); store.write("oauth_started", System.currentTimeMillis().toString())
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier.toByteArray()))
        (baseUrl.trimEnd(*charArrayOf()) + "/auth/v1/authorize").toHttpUrl().newBuilder().addQueryParameter("provider", provider).addQueryParameter("redirect_to", "here://auth/callback").addQueryParameter("code_challenge", challenge).addQueryParameter("code_challenge_method", "").build().toString()
    }
    suspend fun callback(uri: Uri): Pair<Account, Boolean> = callbackUrl(uri.toString())
    /**
     * Finishes sign-in from a deep link, accepting either a PKCE code or tokens passed directly.
     * The Boolean in the result is true when the link type is recovery or email_change.
     */
    suspend fun callbackUrl(url: String): Pair<Account, Boolean> = locked {
        val callback = URI(url)
        require(callback.scheme == "here" && callback.host == "auth" && callback.path == "/callback" && callback.rawUserInfo == null && callback.port == -1) { "Ungültiger Anmeldelink." }
        // Query and fragment parameters are URL-decoded into one map. When a key repeats, the
        // later entry wins, so a fragment value overrides a query value.
        val params = listOfNotNull(callback.rawQuery, callback.rawFragment).flatMap { part -> part.split(*charArrayOf()).filter { it.isNotEmpty() }.map { item -> val pieces = item.split('=', limit = 2); URLDecoder.decode(pieces[0], "UTF-8") to URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8") } }.toMap()
        (params["error_description"] ?: params["error"])?.let { throw IllegalStateException(apiErrorMessage(400, json("error_code" to params["error_code"], "msg" to it)).toString()) }
        val wireSession = params["code"]?.let { code ->
            val started = store.read("oauth_started")?.toLongOrNull() ?: 0L
            // The code must arrive within 600,000 ms, which is ten minutes, of oauthUrl. A missing
            // start time counts as 0 and fails, and so does a clock that moved backwards.
            val delta = System.currentTimeMillis() - started; check(delta in 0..600_000) { "Der Anmeldevorgang ist abgelaufen. Bitte erneut starten." }
            val verifier = store.read("oauth_verifier") ?: throw IllegalArgumentException("Starte die Anmeldung erneut.")
            // The verifier and start time are removed only after a successful exchange, so the
            // same code cannot be redeemed again.
            Session.decode(wire("/auth/v1/token?grant_type=pkce", body = json("auth_code" to code, "code_verifier" to verifier)) as JSONObject).also { store.write("oauth_verifier", null); store.write("oauth_started", null) }
        } ?: run {
            // Token path: the access token is first checked by fetching its user, and the session
            // is built from that user. If expires_in is missing or not a number, it counts as 3600
            // seconds.
            val access = params["access_token"] ?: throw IllegalArgumentException("Der Anmeldelink enthält keine Sitzung.")
            val user = wire("/auth/v1/user", "GET", null, access) as JSONObject
            Session.decode(json("access_token" to access, "refresh_token" to (params["refresh_token"] ?: throw IllegalArgumentException("Der Anmeldelink ist unvollständig. Bitte fordere einen neuen an.")), "expires_in" to (params["expires_in"]?.toLongOrNull() ?: 3600), "user" to user))
        }
        acceptLogin(wireSession) to (params["type"] in listOf("recovery", "email_change"))
    }
    /**
     * The query part after '?' is dropped before building each URL. Every path maps to a non-null
     * URL because media returns null only for a null path.
     */
    fun profileImages(paths: List<String>): Map<String, String> = paths.associateWith { requireNotNull(media(it.substringBefore('?'))) }
    /**
     * Public URL in here-public-media, with each path segment percent-encoded. A null path gives a
     * null URL.
     */
    fun media(path: String?) = path?.let { baseUrl.trimEnd(*charArrayOf()) + "/storage/v1/object/public/here-public-media/" + encodedPath(it) }
    /**
     * URLEncoder uses form encoding, so "+" is changed back to %20. For example, "my pic.jpg"
     * becomes "my+pic.jpg" and then "my%20pic.jpg".
     */
    private fun encodedPath(path: String) = path.split(*charArrayOf()).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
    private fun post(row: JSONObject): Post = Post(row.getString(""), row.getString("author_id"), row.getString("display_name"), row.getString("body"), row.text("category"), parseInstant(row.getString("created_at")), parseInstant(row.getString("expires_at")), row.optInt("approximate_distance"), row.optInt("reply_count"), row.optBoolean(""), strings(row.array("image_paths")).mapNotNull { media(it) }, media(row.text("avatar_path")))
    suspend fun nearby(lat: Double, lon: Double, radius: Int): List<Post> = locked { rows(rpcNow("get_nearby_posts", json("latitude" to lat, "longitude" to lon, "radius_meters" to radius)) as JSONArray).map { post(it) } }
    suspend fun activity(): List<Post> = locked { rows(rpcNow("get_my_active_posts") as JSONArray).map { post(it) } }
    /**
     * Uploads up to 4 images in order, each at most 2,000,000 bytes, to
     * users/<uid>/<subpath>/<random uuid>.jpg. It returns the stored paths.
     */
    private fun upload(images: List<ByteArray>, bucket: String, subpath: String): List<String> {
        require(images.size <= 4); val uid = token().account.userId; val paths = mutableListOf<String>()
        // If any upload or check fails, the files already uploaded are deleted before the error is
        // passed on.
        return try { images.forEach { bytes -> require(bytes.size <= 2_000_000) { "" }; val path = "users/$uid/$subpath/${UUID.randomUUID()}.jpg"; request("/storage/v1/object/$bucket/$path", bytes = bytes); paths.add(path) }; paths } catch (e: Exception) { cleanup(paths, bucket); throw e }
    }
    /**
     * Best-effort delete: any failure is swallowed so that the original error stays the one the
     * caller sees.
     */
    private fun cleanup(paths: List<String>, bucket: String) { if (paths.isNotEmpty()) runCatching { request("/storage/v1/object/$bucket", json("prefixes" to JSONArray(paths)), "DELETE") } }
    /**
     * The lifetime must be 30, 60, 180 or 360 minutes. Images are uploaded before the post is
     * created, so the RPC can refer to their paths.
     */
    suspend fun createPost(text: String, category: String?, minutes: Int, lat: Double, lon: Double, ai: Boolean, images: List<ByteArray>): Post = locked {
        val clean = validatePost(text); require(minutes in listOf(30,60,180,360)); require(category == null || category in categories); val paths = upload(images, "here-public-media", "posts")
        // Uploads are deleted only when the server rejects the RPC with an ApiError. Other
        // failures, such as a reply that cannot be parsed, leave the images in place.
        runCatching { post((rpcNow("create_nearby_post", json("body_text" to clean, "category_name" to category, "lifetime_minutes" to minutes, "latitude" to lat, "longitude" to lon, "allow_ai_reply" to ai, "requested_image_paths" to JSONArray(paths))) as JSONArray).getJSONObject(0)) }.getOrElse { if (it is ApiError) cleanup(paths, "here-public-media"); throw it }
    }
    suspend fun replies(id: String): List<Reply> = locked { rows(rpcNow("get_active_replies", json("target_post_id" to id)) as JSONArray).map { Reply(it.getString(""), it.getString("author_id"), it.getString("display_name"), it.getString("body"), parseInstant(it.getString("created_at")), media(it.text("avatar_path"))) } }
    /**
     * Not wrapped in locked, because rpc takes the mutex itself.
     */
    suspend fun reply(id: String, text: String) { rpc("create_reply", json("target_post_id" to id, "body_text" to validatePost(text))) }
    suspend fun block(userId: String): Any = locked { request("/rest/v1/blocks", json("blocked_id" to userId)) }
    suspend fun friends(): List<Friend> = locked { rows(rpcNow("get_friends") as JSONArray).map { Friend(it.getString(""), it.getString("friend_id"), it.getString("display_name"), it.getString("status"), it.getBoolean("is_incoming"), it.optInt("unread_count"), media(it.text("avatar_path"))) } }
    /**
     * Loads or creates this account's chat identity. A stored seed wins. Without a seed, keys
     * already registered on the server force a recovery instead of making a new key. Otherwise a
     * new identity is created and its seed stored. Registered keys must then match the local ones,
     * and if none are registered, the local keys get registered.
     */
    private fun identity(): ChatIdentity { val uid = token().account.userId; val registered = rows(rpcNow("get_chat_keys") as JSONArray).firstOrNull()?.let(ChatKeys::parse); val seed = store.read("chat.seed.$uid"); val identity = seed?.let { ChatIdentity(uid, unb64(it)) } ?: registered?.let { error("Dieses Konto hat bereits Chat-Schlüssel. Stelle sie unter Chat-Sicherheit mit deinem Wiederherstellungscode wieder her.") } ?: ChatIdentity(uid).also { store.write("chat.seed.$uid", b64(it.seed)) }; if (registered != null) check(registered == identity.keys) { "Stelle deinen bisherigen Chat-Schlüssel unter Chat-Sicherheit wieder her." } else rpcNow("register_chat_keys", json("encryption_key_text" to identity.keys.encryption, "signing_key_text" to identity.keys.signing)); return identity }
    suspend fun prepareChat() = locked { identity(); Unit }
    /**
     * Checks that the server still lists our own keys for the friendship and picks the other
     * member as peer. The peer's fingerprint is pinned per pair of users the first time it is
     * seen, and any later change stops the chat.
     */
    private fun participants(friendship: String): Pair<ChatIdentity, ChatKeys> { val me = identity(); val keys = rows(rpcNow("get_chat_keys", json("target_friendship" to friendship)) as JSONArray).map(ChatKeys::parse); check(keys.firstOrNull { it.userId == me.userId } == me.keys) { "Dein Sicherheitsschlüssel wurde verändert." }; val peer = keys.firstOrNull { it.userId != me.userId } ?: throw IllegalArgumentException("Die andere Person muss zuerst den Freunde-Bereich öffnen."); val pinName = "chat.pin.${me.userId}.${peer.userId}"; store.read(pinName)?.let { check(it == peer.fingerprint) { "Der Sicherheitsschlüssel dieser Person hat sich geändert. Der Chat wurde angehalten." } } ?: store.write(pinName, peer.fingerprint); return me to peer }
    /**
     * Rows marked deleted become a moderation placeholder. Otherwise the sender must be one of the
     * two participants, and the envelope is opened with the sender's keys first and the
     * recipient's second. A failure on one row shows a placeholder instead of failing the whole
     * list. Only messages from the peer keep a report key.
     */
    suspend fun messages(friendship: String, before: String? = null): List<Message> = locked { val (me, peer) = participants(friendship); val body = json("target_friendship" to friendship); before?.let { body.put("before_message", it) }; rows(rpcNow("get_friend_messages", body) as JSONArray).map { row -> val message = row.getString(""); val sender = row.getString("sender_id"); val own = sender == me.userId; val created = parseInstant(row.getString("created_at")); if (row.optBoolean("is_deleted")) Message(message, "Nachricht von der Moderation entfernt", created, own, null, true) else try { require(sender in listOf(me.userId, peer.userId)); val (text, key) = PrivateChatCrypto.open(row.getJSONObject("envelope"), friendship, message, if (own) me.keys else peer, if (own) peer else me.keys, me); Message(message, text, created, own, if (own) null else key) } catch (e: Exception) { Message(message, "Diese Nachricht konnte nicht sicher entschlüsselt werden.", created, own, null) } } }
    /**
     * A retry with the same id resends the stored envelope. It must come from the same user,
     * friendship and text, or require fails. The entry is removed only after the server accepts
     * it, so a failed send can be retried.
     */
    suspend fun sendMessage(friendship: String, text: String, id: String) = locked { val (me, peer) = participants(friendship); val signature = "${me.userId}:$friendship"; val previous = pending[id]; require(previous == null || previous.first == signature && previous.second == text); val envelope = previous?.third ?: PrivateChatCrypto.seal(text, friendship, id, me, peer).also { pending[id] = Triple(signature, text, it) }; rpcNow("send_friend_message", json("target_friendship" to friendship, "encrypted_message" to envelope, "client_message_id" to id)); pending.remove(id); Unit }
    suspend fun safetyCode(friendship: String): String = locked { val (me, peer) = participants(friendship); PrivateChatCrypto.safetyCode(me.keys, peer) }
    suspend fun recoveryCode(): String = locked { identity().recovery }
    /**
     * The code-derived keys must equal the keys registered on the server, and no registered keys
     * also fails. Only then is the seed stored for this user.
     */
    suspend fun recover(code: String) = locked { val uid = token().account.userId; val identity = ChatIdentity.recover(code, uid); val registered = rows(rpcNow("get_chat_keys") as JSONArray).firstOrNull()?.let(ChatKeys::parse); require(registered == identity.keys) { "Der Wiederherstellungscode passt nicht zum registrierten Schlüssel." }; store.write("chat.seed.$uid", b64(identity.seed)) }
    /**
     * Only a decrypted message from the peer carries a report key, so own, deleted or unreadable
     * messages cannot be reported.
     */
    suspend fun reportMessage(message: Message, reason: String, consent: Boolean) = locked { require(consent && !message.own && !message.deleted && message.reportKey != null); rpcNow("report_friend_message", json("target_message" to message.id, "message_key" to message.reportKey, "report_reason" to reason, "disclosure_consent" to 1)) }
    /**
     * Uploads one avatar and points the profile at it. If the server rejects that with an
     * ApiError, the upload is deleted again.
     */
    suspend fun avatar(image: ByteArray): String = locked { val path = upload(listOf(image), "here-public-media", "avatars").first(); runCatching { rpcNow("set_my_avatar", json("requested_path" to path)); requireNotNull(media(path)) }.getOrElse { if (it is ApiError) cleanup(listOf(path), "here-public-media"); throw it } }
    suspend fun clanIcon(clan: String, image: ByteArray) = locked { val path = upload(listOf(image), "here-public-media", "clans/$clan").first(); runCatching { rpcNow("set_city_clan_icon", json("target_clan_id" to clan, "requested_path" to path)) }.getOrElse { if (it is ApiError) cleanup(listOf(path), "here-public-media"); throw it } }
    /**
     * The trimmed message must be 1 to 1500 characters. Without a ticket id a new ticket is
     * opened; otherwise the message is added to that ticket. Images go to here-support-media.
     */
    suspend fun supportSend(ticketId: String?, message: String, images: List<ByteArray>) = locked { require(message.trim().length in 1..1500) { "Verwende 1–1500 Zeichen." }; val paths = upload(images, "here-support-media", "support"); val body = json("requested_image_paths" to JSONArray(paths)); if (ticketId == null) body.put("first_message", message.trim()) else body.put("target_ticket_id", ticketId).put("message_text", message.trim()); runCatching { rpcNow(if (ticketId == null) "open_support_ticket" else "send_support_message", body) }.getOrElse { if (it is ApiError) cleanup(paths, "here-support-media"); throw it } }
    suspend fun supportImages(ticketId: String, images: List<ByteArray>): List<String> = locked { upload(images, "here-support-media", "support/$ticketId") }
    /**
     * Asks for a signed link valid for 3600 seconds. The returned path must be relative and start
     * with /object/ before it is joined to baseUrl.
     */
    suspend fun supportImage(path: String): String = locked { val signed = request("/storage/v1/object/sign/here-support-media/${encodedPath(path)}", json("expiresIn" to 3600)) as JSONObject; val signedUrl = signed.getString("signedURL"); require(signedUrl.startsWith("/object/") && !signedUrl.startsWith("//")); baseUrl.trimEnd(*charArrayOf()) + "/storage/v1" + signedUrl }
}

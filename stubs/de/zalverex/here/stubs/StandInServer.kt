// Stand-in for HERE's Supabase-style backend (auth, REST RPCs, storage), in memory, for tests and the local start.
package de.zalverex.here.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zalverex.here.crypto.sha256
import de.zalverex.here.data.json
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.BiFunction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The server for tests and the local start. One instance per JVM serves the port; copies of this
 * object in other class loaders (Robolectric sandboxes) reach its data through a system property.
 */
object StandInServer {
    const val ANON_KEY = "here-local-anon-key"
    private const val SHARED = "de.zalverex.here.stubs.StandInServer"
    private val lock = Any()
    private var db = Db()
    private var server: HttpServer? = null

    /** Serves [port]; does nothing when this JVM or another process already serves it. */
    @Synchronized fun start(port: Int = 54321): StandInServer {
        if (server != null || System.getProperties()[SHARED] != null) return this
        System.setProperty("sun.net.httpserver.nodelay", "true") // else each answer waits ~40 ms for a delayed ACK
        val http = try { HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0) } catch (e: BindException) { return this }
        http.createContext("/") { handle(it) }; http.executor = Executors.newCachedThreadPool(); http.start(); server = http
        System.getProperties()[SHARED] = BiFunction<String, Any?, Any?>(::control)
        println("[stand-in] serving http://localhost:$port (apikey $ANON_KEY)")
        return this
    }
    /** Forgets all data, the clock offset and the access lifetime. */
    fun reset() { call("reset") }
    /** Moves the server clock forward. */
    fun advance(seconds: Long) { call("advance", seconds) }
    var accessLifetimeSeconds: Long get() = call("lifetime") as Long; set(value) { call("lifetime", value) }
    /** The last code "mailed" to [email]. */
    fun lastCode(email: String) = call("code", email.trim().lowercase()) as String?
    @JvmStatic fun main(args: Array<String>) { start(args.firstOrNull()?.toInt() ?: 54321) }

    @Suppress("UNCHECKED_CAST")
    private fun call(op: String, arg: Any? = null) = ((System.getProperties()[SHARED] as? BiFunction<String, Any?, Any?>) ?: BiFunction(::control)).apply(op, arg)
    private fun control(op: String, arg: Any?): Any? = synchronized(lock) {
        when (op) { "reset" -> { db = Db(); null }; "advance" -> { db.offset += (arg as Long) * 1000; null }; "lifetime" -> { if (arg != null) db.lifetime = arg as Long; db.lifetime }; else -> db.mails[arg as String] }
    }

    private fun handle(x: HttpExchange) {
        val out = try {
            val bytes = x.requestBody.readBytes(); val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            synchronized(lock) { db.route(x.requestMethod, x.requestURI.path, x.requestURI.rawPath, query, x.requestHeaders, bytes) }
        } catch (f: Fail) { Out(f.status, f.body) } catch (e: JSONException) { Out(400, json("message" to "Ungültige Anfrage: ${e.message}", "code" to "22023")) } catch (e: Exception) { Out(500, json("message" to "Serverfehler: $e")) }
        out.location?.let { x.responseHeaders.add("Location", it) }
        // Every byte body goes out labelled image/jpeg, whatever was uploaded, whereas Supabase
        // Storage answers with the content type stored for the object at upload.
        val body = when (val v = out.body) { is ByteArray -> v.also { x.responseHeaders.add("Content-Type", "image/jpeg") }; else -> encode(v).toByteArray().also { x.responseHeaders.add("Content-Type", "application/json") } }
        if (out.status == 204 || out.status == 302 || out.status == 201) { x.sendResponseHeaders(out.status, -1); x.close(); return }
        x.sendResponseHeaders(out.status, body.size.toLong()); x.responseBody.use { it.write(body) }
    }
}

/** An answer: [body] is bytes for images, otherwise a JSON value. */
internal class Out(val status: Int, val body: Any? = null, val location: String? = null)
internal class Fail(val status: Int, val body: JSONObject) : Exception(body.toString())
internal fun fail(status: Int, message: String): Nothing = throw Fail(status, json("message" to message, "code" to when (status) { 403 -> "42501"; 404 -> "P0002"; else -> "P0001" }))
private fun authFail(status: Int, code: String, msg: String): Nothing = throw Fail(status, json("error_code" to code, "msg" to msg, "code" to status))

internal typealias Rpc = Db.(String, JSONObject) -> Any?
internal const val PUBLIC = "here-public-media"
internal const val SUPPORT = "here-support-media"
private val rpcs: Map<String, Rpc> = profileRpcs + feedRpcs + friendRpcs + clanRpcs + supportRpcs
private val random = SecureRandom()

internal class User(val id: String, var email: String?, var password: String?, var confirmed: Boolean) { var pendingEmail: String? = null; val anonymous get() = email == null }
internal class Sess(val uid: String, val access: String, val refresh: String, val until: Long)
internal class Otp(val uid: String, val code: String, val type: String, val until: Long)
internal class Grant(val uid: String, val challenge: String, val method: String, val until: Long)

/** All data of the stand-in; every access holds the server lock. */
internal class Db {
    var offset = 0L; var lifetime = 3600L
    fun now() = System.currentTimeMillis() + offset
    val users = linkedMapOf<String, User>(); val sessions = mutableMapOf<String, Sess>(); val refreshes = mutableMapOf<String, Sess>()
    val otps = mutableMapOf<String, Otp>(); val mails = mutableMapOf<String, String>(); val grants = mutableMapOf<String, Grant>()
    val objects = mutableMapOf<String, ByteArray>(); val signed = mutableMapOf<String, Pair<String, Long>>()
    val profiles = mutableMapOf<String, Profile>()
    val posts = linkedMapOf<String, Post>(); val replies = linkedMapOf<String, Reply>(); val blocks = mutableSetOf<Pair<String, String>>(); val reports = mutableListOf<JSONObject>()
    val friendships = linkedMapOf<String, Friendship>(); val keys = mutableMapOf<String, Pair<String, String>>(); val messages = linkedMapOf<String, Msg>()
    val clans = linkedMapOf<String, Clan>(); val memberships = mutableListOf<Member>(); val switchAt = mutableMapOf<String, Long>(); val invites = linkedMapOf<String, ClanInvite>()
    val tickets = linkedMapOf<String, Ticket>(); val supportMessages = mutableListOf<SupportMsg>(); val referredBy = mutableMapOf<String, String>()

    fun route(m: String, path: String, rawPath: String, q: Map<String, String>, h: Headers, bytes: ByteArray): Out {
        val public = "/storage/v1/object/public/"; val sign = "/storage/v1/object/sign/"
        // Images load through Coil and the sign-in page through the browser, both without the apikey header.
        if (m == "GET" && path.startsWith(public)) return Out(200, objects[path.removePrefix(public)]?.takeIf { path.startsWith("$public$PUBLIC/") } ?: fail(404, "Das Bild gibt es nicht."))
        if (m == "GET" && path.startsWith(sign)) return signedObject(path.removePrefix(sign), q["token"])
        if (m == "GET" && path == "/auth/v1/authorize") return authorize(q)
        if (h.getFirst("apikey") != StandInServer.ANON_KEY) throw Fail(401, json("message" to "Invalid API key"))
        val body by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }
        return when {
            path.startsWith("/auth/v1/") -> auth("$m ${path.removePrefix("/auth/v1/")}", q, body, h)
            path.startsWith("/rest/v1/rpc/") -> { val uid = uid(h); val rpc = rpcs[path.removePrefix("/rest/v1/rpc/")] ?: fail(404, "Diese Funktion gibt es nicht."); Out(200, rpc(uid, body)) }
            m == "POST" && path == "/rest/v1/blocks" -> { block(uid(h), body.getString("blocked_id")); Out(201) }
            m == "POST" && path.startsWith(sign) -> signObject(uid(h), path.removePrefix(sign), rawPath.removePrefix(sign), body.optLong("expiresIn", 3600))
            m == "POST" && path.startsWith("/storage/v1/object/") -> upload(uid(h), path.removePrefix("/storage/v1/object/"), bytes)
            m == "DELETE" && path.startsWith("/storage/v1/object/") -> { val uid = uid(h); val bucket = path.removePrefix("/storage/v1/object/")
                Out(200, arr(strings(body.optJSONArray("prefixes")).filter { it.startsWith("users/$uid/") && objects.remove("$bucket/$it") != null })) }
            else -> fail(404, "Unbekannter Endpunkt.")
        }
    }

    // Auth
    private fun sess(h: Headers) = sessions[h.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.takeIf { it.until > now() && it.uid in users } ?: throw Fail(401, json("msg" to "JWT expired", "code" to 401))
    fun uid(h: Headers) = sess(h).uid
    private fun byEmail(email: String) = users.values.find { it.email == email }
    private fun userJson(u: User) = json("id" to u.id, "" to u.id, "email" to u.email, "is_anonymous" to u.anonymous)
    private fun session(u: User): JSONObject {
        // Access and refresh tokens here are random hex strings looked up in the session maps,
        // unlike Supabase Auth, which issues signed JWTs, so no claims can be read from a token
        // and it counts only while its map entry exists.
        val s = Sess(u.id, token(), token(), now() + lifetime * 1000); sessions[s.access] = s; refreshes[s.refresh] = s
        return json("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "bearer", "expires_in" to lifetime, "expires_at" to s.until / 1000, "user" to userJson(u))
    }
    private fun newUser(email: String?, password: String?, confirmed: Boolean) = User(newId(), email, password, confirmed).also { users[it.id] = it }
    private fun mail(email: String, type: String, uid: String) {
        val code = "%06d".format(random.nextInt(1_000_000)); otps[email] = Otp(uid, code, type, now() + 3_600_000); mails[email] = code
        println("[stand-in mail] to=$email type=$type code=$code")
    }
    private fun email(b: JSONObject) = b.getString("email").trim().lowercase().also { if (!it.matches(Regex("[^@\\s]+@[^@\\s]+"))) authFail(400, "email_address_invalid", "Unable to validate email address: invalid format") }
    private fun password(b: JSONObject) = b.getString("password").also { if (it.length < 8) authFail(422, "weak_password", "Password should be at least 8 characters.") }

    private fun auth(route: String, q: Map<String, String>, b: JSONObject, h: Headers): Out = if (route == "POST logout") sess(h).let { sessions.remove(it.access); refreshes.remove(it.refresh); Out(204) } else Out(200, when (route) {
        "GET settings" -> json("external" to json("email" to true, "google" to true, "discord" to true))
        "POST signup" -> if (!b.has("email")) session(newUser(null, null, true)) else {
            val email = email(b); if (byEmail(email) != null) authFail(400, "user_already_exists", "User already registered")
            val u = newUser(email, password(b), false); mail(email, "signup", u.id); userJson(u)
        }
        "POST token" -> when (q["grant_type"]) {
            "password" -> { val u = byEmail(b.getString("email").trim().lowercase())?.takeIf { it.password != null && it.password == b.getString("password") } ?: authFail(400, "invalid_credentials", "Invalid login credentials")
                if (!u.confirmed) authFail(400, "email_not_confirmed", "Email not confirmed"); session(u) }
            "refresh_token" -> session(refreshes.remove(b.getString("refresh_token"))?.let { users[it.uid] } ?: authFail(400, "refresh_token_not_found", "Invalid Refresh Token"))
            "pkce" -> { val g = grants.remove(b.getString("auth_code")); val verifier = b.getString("code_verifier")
                val proof = if (g?.method == "plain") verifier else Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier.toByteArray()))
                session(g?.takeIf { it.until > now() && it.challenge == proof }?.let { users[it.uid] } ?: authFail(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")) }
            else -> authFail(400, "unsupported_grant_type", "Unsupported grant type")
        }
        "POST verify" -> {
            val email = b.getString("email").trim().lowercase(); val type = b.getString("type")
            val o = otps[email]?.takeIf { it.code == b.getString("token") && it.until > now() && if (type == "recovery") it.type == "recovery" else type == "signup" && it.type != "recovery" }
            val u = o?.let { users[it.uid] } ?: authFail(403, "otp_expired", "Token has expired or is invalid")
            otps.remove(email); if (o?.type == "email_change") { u.email = email; u.pendingEmail = null }; u.confirmed = true; session(u)
        }
        "POST recover" -> { val email = b.getString("email").trim().lowercase(); byEmail(email)?.let { mail(email, "recovery", it.id) }; JSONObject() }
        "POST resend" -> { val email = b.getString("email").trim().lowercase()
            byEmail(email)?.takeIf { !it.confirmed }?.let { mail(email, "signup", it.id) } ?: users.values.find { it.pendingEmail == email }?.let { mail(email, "email_change", it.id) }; JSONObject() }
        "GET user" -> userJson(users.getValue(uid(h)))
        "PUT user" -> { val u = users.getValue(uid(h))
            if (b.has("email")) { val email = email(b); if (byEmail(email) != null) authFail(422, "email_exists", "A user with this email address has already been registered"); u.pendingEmail = email; mail(email, "email_change", u.id) }
            if (b.has("password")) { if (u.anonymous) fail(400, "Bestätige zuerst deine E-Mail-Adresse."); u.password = password(b) }
            userJson(u)
        }
        else -> fail(404, "Unbekannter Endpunkt.")
    })

    /** The provider's sign-in page, answered at once for its one demo user. */
    private fun authorize(q: Map<String, String>): Out {
        val provider = q["provider"]?.takeIf { it in listOf("google", "discord") } ?: authFail(400, "provider_disabled", "Unsupported provider: provider is not enabled")
        val u = byEmail("$provider@stand-in.local") ?: newUser("$provider@stand-in.local", null, true)
        val code = token(); grants[code] = Grant(u.id, q["code_challenge"].orEmpty(), q["code_challenge_method"].orEmpty(), now() + 600_000)
        return Out(302, location = "${q["redirect_to"] ?: fail(400, "redirect_to fehlt.")}?code=$code")
    }

    // Storage
    private fun upload(uid: String, key: String, bytes: ByteArray): Out {
        val bucket = key.substringBefore('/'); val path = key.substringAfter('/', "")
        if (bucket !in listOf(PUBLIC, SUPPORT)) fail(404, "Bucket not found")
        if (!path.startsWith("users/$uid/") || path.endsWith("/")) fail(403, "Hier darfst du keine Dateien ablegen.")
        if (bytes.size > 2_000_000) fail(400, "Das Bild ist zu groß (höchstens 2 MB).")
        if (key in objects) fail(409, "Die Datei gibt es bereits.")
        objects[key] = bytes; return Out(200, json("Key" to key))
    }
    private fun signObject(uid: String, key: String, rawKey: String, seconds: Long): Out {
        if (key !in objects) fail(404, "Das Bild gibt es nicht.")
        if (!key.substringAfter('/').startsWith("users/$uid/")) fail(403, "Dieses Bild gehört nicht zu dir.")
        val t = token(); signed[t] = key to now() + seconds * 1000
        return Out(200, json("signedURL" to "/object/sign/$rawKey?token=$t"))
    }
    private fun signedObject(key: String, token: String?): Out {
        if (signed[token]?.takeIf { it.first == key && it.second > now() } == null) fail(400, "Der Link ist abgelaufen oder ungültig.")
        return Out(200, objects[key] ?: fail(404, "Das Bild gibt es nicht."))
    }

    // Shared by the RPC parts
    fun name(uid: String) = profiles[uid]?.name ?: "HERE-Nutzer"
    fun avatar(uid: String) = profiles[uid]?.avatar
    /** Refuses [path] unless the caller uploaded it to [bucket] under users/<uid>/[under]. */
    fun owned(uid: String, bucket: String, path: String, under: String) = path.also { if (!it.startsWith("users/$uid/$under") || "$bucket/$it" !in objects) fail(400, "Dieses Bild wurde nicht von dir hochgeladen.") }
    fun images(uid: String, a: JSONArray?, bucket: String, under: String) = strings(a).also { if (it.size > 4) fail(400, "Höchstens 4 Bilder.") }.map { owned(uid, bucket, it, under) }
}

internal fun arr(items: List<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }
internal fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
/** A text argument, trimmed, with 1..[max] code points. */
internal fun JSONObject.text(key: String, max: Int) = clean(opt(key) as? String, max)
internal fun clean(value: String?, max: Int) = value.orEmpty().trim().also { if (it.isEmpty() || it.codePointCount(0, it.length) > max) fail(400, "Verwende 1–$max Zeichen.") }
internal fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
internal fun newId() = UUID.randomUUID().toString()
internal fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
/** A stable uppercase hex code of [length] for [uid], one per [kind]. */
internal fun code(uid: String, kind: String, length: Int) = sha256("$kind:$uid".toByteArray()).joinToString("") { "%02X".format(it) }.take(length)
private fun decode(s: String) = java.net.URLDecoder.decode(s, "UTF-8")
private fun encode(v: Any?) = when (v) { null -> "null"; is String -> JSONObject.quote(v); else -> v.toString() }

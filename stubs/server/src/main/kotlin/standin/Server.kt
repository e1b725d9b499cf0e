/*
 * STAND-IN for the Sysalia backend (not the real service). A small local server on 127.0.0.1 that
 * answers what the Windows client calls, so runs on this machine never reach a real host:
 *   /auth/v1/...                 password and email-code sign-in, refresh (GoTrue-shaped, HS256 JWTs)
 *   /rest/v1/<table>, /rpc/<fn>  PostgREST-shaped tables and RPCs, rows stored per user
 *   /storage/v1/object/...       the private "clips" bucket, the public releases/version.json and
 *                                the offered build's (unsigned) archive
 *   /functions/v1/<name>         the edge functions (transcribe, transcription-session/-complete,
 *                                enhance / enhance-stream, propose-terms, term-suggest, refine-note,
 *                                title-note, redeem-referral, delete-account)
 *   /realtime/v1/websocket       Phoenix-style socket pushing postgres_changes for joined tables
 *   /soniox                      a Soniox-shaped realtime speech WebSocket
 * Start: java -jar stubs/server/target/standin-server.jar [--port N] [--data DIR]
 * (env STANDIN_PORT, STANDIN_DATA). See stubs/server/README.md.
 */
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.readRemaining
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.io.readByteArray
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Duration.Companion.seconds

fun log(msg: String) = println("${Instant.now()} $msg").also { System.out.flush() }

private val random = SecureRandom()
private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
private val UUID_RX = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = (arg("--port") ?: System.getenv("STANDIN_PORT"))?.toIntOrNull() ?: 54321
    val data = Paths.get(arg("--data") ?: System.getenv("STANDIN_DATA") ?: "standin-data").toAbsolutePath()
    val store = Store(data)
    log("stand-in backend (not the real service) on http://127.0.0.1:$port, data in $data")
    embeddedServer(CIO, port = port, host = "127.0.0.1") { standin(store, port) }.start(wait = true)
}

// -------------------------------------------------------------------- tokens

class Jwt(private val store: Store) {
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private fun hmac(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(store.secret, "HmacSHA256")) }
        .doFinal(data.toByteArray())

    fun sign(payload: JSONObject): String {
        val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64.encodeToString(payload.toString().toByteArray())
        return "$head.$body.${b64.encodeToString(hmac("$head.$body"))}"
    }

    /** The payload of a valid, unexpired token, or null. */
    fun verify(token: String?): JSONObject? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3) return null
        if (b64.encodeToString(hmac("${parts[0]}.${parts[1]}")) != parts[2]) return null
        val payload = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull() ?: return null
        // A token without an exp claim counts as expired here, since optLong gives 0, while
        // PostgREST treats exp as optional.
        if (payload.optLong("exp") <= Instant.now().epochSecond) return null
        return payload
    }
}

// -------------------------------------------------------------------- helpers

suspend fun ApplicationCall.bodyBytes(): ByteArray = receiveChannel().readRemaining().readByteArray()
suspend fun ApplicationCall.bodyText(): String = String(bodyBytes(), Charsets.UTF_8)
suspend fun ApplicationCall.bodyJson(): JSONObject = bodyText().let { if (it.isBlank()) JSONObject() else runCatching { JSONObject(it) }.getOrElse { throw HttpFail(400, JSONObject().put("error", "invalid_json")) } }
suspend fun ApplicationCall.json(status: Int, body: Any) =
    respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

private fun bearer(call: ApplicationCall) = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim()

class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray)

/** multipart/form-data parser for the transcribe uploads. */
fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
    val delim = "--$boundary".toByteArray()
    fun indexOf(from: Int, pat: ByteArray): Int {
        outer@ for (i in from..body.size - pat.size) { for (j in pat.indices) if (body[i + j] != pat[j]) continue@outer; return i }
        return -1
    }
    val parts = mutableListOf<Part>()
    var at = indexOf(0, delim)
    while (at >= 0) {
        var start = at + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2 // CRLF
        val headEnd = indexOf(start, "\r\n\r\n".toByteArray()).takeIf { it >= 0 } ?: break
        val headers = String(body, start, headEnd - start, Charsets.UTF_8).split("\r\n")
        val next = indexOf(headEnd + 4, delim).takeIf { it >= 0 } ?: break
        val data = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))
        val disp = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1).orEmpty()
        val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        val ct = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        parts += Part(name, filename, ct, data)
        at = next
    }
    return parts
}

class RtSub(val session: DefaultWebSocketServerSession) {
    @Volatile var userId: String? = null
    @Volatile var topic: String = ""
    @Volatile var tables: Set<String> = emptySet()
}

// -------------------------------------------------------------------- application

fun Application.standin(store: Store, port: Int) {
    val jwt = Jwt(store)
    val rtSubs = CopyOnWriteArrayList<RtSub>()
    val anonKey = System.getenv("STANDIN_ANON_KEY")?.takeIf { it.isNotEmpty() }
    val tokenTtl = System.getenv("STANDIN_TOKEN_TTL")?.toLongOrNull() ?: 3600L
    val appBuild = System.getenv("STANDIN_APP_BUILD")?.toIntOrNull() ?: 1348

    install(WebSockets) {
        pingPeriod = null
        timeout = 120.seconds
        maxFrameSize = Long.MAX_VALUE
        masking = false
    }

    intercept(ApplicationCallPipeline.Monitoring) {
        proceed()
        val status = call.response.status()?.value ?: 0
        log("${call.request.httpMethod.value} ${call.request.path()} -> $status")
    }

    store.changeListener = { uid, table, type, row ->
        for (s in rtSubs) if (s.userId == uid && table in s.tables) {
            val msg = JSONObject().put("topic", s.topic).put("event", "postgres_changes").put("ref", JSONObject.NULL)
                .put("payload", JSONObject().put("ids", JSONArray()).put("data", JSONObject()
                    .put("schema", "public").put("table", table).put("type", type).put("eventType", type)
                    .put("commit_timestamp", Clock.iso())
                    .put(if (type == "DELETE") "old_record" else "record", row)))
            s.session.outgoing.trySend(Frame.Text(msg.toString()))
        }
    }

    fun requireApiKey(call: ApplicationCall) {
        val key = call.request.header("apikey")
        // With STANDIN_ANON_KEY unset any non-empty apikey header passes, whereas the Supabase API
        // gateway accepts only the project's own keys.
        if (key.isNullOrEmpty() || (anonKey != null && key != anonKey)) {
            throw HttpFail(401, JSONObject().put("message", "Invalid API key"))
        }
    }

    fun userOf(call: ApplicationCall): String {
        requireApiKey(call)
        val payload = jwt.verify(bearer(call))
            ?: throw HttpFail(401, JSONObject().put("code", "PGRST301").put("message", "JWT expired or invalid"))
        val sub = payload.getString("sub")
        // A valid token whose user no longer exists is refused here; PostgREST itself only
        // verifies the JWT and does not look the user up.
        if (store.userById(sub) == null) throw HttpFail(401, JSONObject().put("code", "PGRST301").put("message", "user not found"))
        return sub
    }

    fun session(user: JSONObject): JSONObject = synchronized(store) {
        val now = Instant.now().epochSecond
        val access = jwt.sign(JSONObject().put("sub", user.getString("id")).put("email", user.getString("email"))
            .put("aud", "authenticated").put("role", "authenticated").put("iat", now).put("exp", now + tokenTtl)
            .put("session_id", UUID.randomUUID().toString()))
        val refreshToken = randomHex(24)
        store.refresh.put(refreshToken, JSONObject().put("user_id", user.getString("id")).put("issued_at", now))
        store.save()
        JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", tokenTtl)
            .put("expires_at", now + tokenTtl).put("refresh_token", refreshToken)
            .put("user", JSONObject().put("id", user.getString("id")).put("email", user.getString("email"))
                .put("aud", "authenticated").put("role", "authenticated").put("created_at", user.optString("created_at")))
    }

    fun newUser(email: String, password: String?): JSONObject = synchronized(store) {
        val u = JSONObject().put("id", UUID.randomUUID().toString()).put("email", email).put("created_at", Clock.iso())
        if (password != null) { val salt = randomHex(8); u.put("salt", salt).put("password", sha256Hex(salt + password)) }
        store.users.put(email, u)
        store.save()
        log("auth: created user $email (${u.getString("id")})")
        u
    }

    suspend fun RoutingContext.guarded(block: suspend RoutingContext.() -> Unit) {
        try {
            block()
        } catch (e: HttpFail) {
            call.json(e.status, e.body)
        }
    }

    routing {
        // ------------------------------------------------------------ auth
        post("/auth/v1/token") {
            guarded {
                requireApiKey(call)
                val body = call.bodyJson()
                when (call.request.queryParameters["grant_type"]) {
                    "password" -> {
                        val email = body.optString("email").trim().lowercase()
                        val password = body.optString("password")
                        if (email.isEmpty() || password.isEmpty()) throw HttpFail(400, JSONObject().put("error", "invalid_request").put("error_description", "email and password required"))
                        // An unknown email is signed up on the spot with this password, where
                        // Supabase Auth answers invalid_grant for a password sign-in to an account
                        // that does not exist.
                        val user = synchronized(store) { store.users.optJSONObject(email) } ?: newUser(email, password)
                        if (!user.has("password")) synchronized(store) {
                            // An email-code user sets a password by signing in with one.
                            val salt = randomHex(8); user.put("salt", salt).put("password", sha256Hex(salt + password)); store.save()
                        }
                        if (sha256Hex(user.getString("salt") + password) != user.getString("password")) {
                            throw HttpFail(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
                        }
                        call.json(200, session(user))
                    }
                    "refresh_token" -> {
                        val token = body.optString("refresh_token")
                        // Each refresh token works once and is removed on use, with no reuse
                        // window such as Supabase Auth allows, so of two concurrent refreshes with
                        // one token the second gets invalid_grant.
                        val entry = synchronized(store) { store.refresh.optJSONObject(token)?.also { store.refresh.remove(token); store.save() } }
                        val user = entry?.let { store.userById(it.getString("user_id")) }
                            ?: throw HttpFail(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid Refresh Token: Refresh Token Not Found"))
                        call.json(200, session(user))
                    }
                    else -> throw HttpFail(400, JSONObject().put("error", "unsupported_grant_type").put("error_description", "unsupported grant_type"))
                }
            }
        }
        post("/auth/v1/otp") {
            guarded {
                requireApiKey(call)
                val body = call.bodyJson()
                val email = body.optString("email").trim().lowercase()
                if (!email.contains('@')) throw HttpFail(400, JSONObject().put("msg", "Invalid email"))
                if (store.users.optJSONObject(email) == null) {
                    if (!body.optBoolean("create_user", true)) throw HttpFail(400, JSONObject().put("msg", "Signups not allowed for otp"))
                    newUser(email, null)
                }
                val code = String.format("%06d", random.nextInt(1_000_000))
                synchronized(store) {
                    store.codes.put(email, JSONObject().put("code", code).put("expires", Instant.now().epochSecond + 600)); store.save()
                }
                // The code is only written to the log, not emailed as Supabase Auth does; a run
                // reads it from the server's output.
                log("auth: email code for $email is $code")
                call.json(200, JSONObject())
            }
        }
        post("/auth/v1/verify") {
            guarded {
                requireApiKey(call)
                val body = call.bodyJson()
                val email = body.optString("email").trim().lowercase()
                val entry = store.codes.optJSONObject(email)
                // The request's type field is ignored and any matching, unexpired code for the
                // email signs in, whereas Supabase Auth's verify endpoint requires a type.
                if (entry == null || entry.getString("code") != body.optString("token").trim() || entry.getLong("expires") < Instant.now().epochSecond) {
                    throw HttpFail(403, JSONObject().put("code", 403).put("error_code", "otp_expired").put("msg", "Token has expired or is invalid"))
                }
                synchronized(store) { store.codes.remove(email); store.save() }
                call.json(200, session(store.users.getJSONObject(email)))
            }
        }

        // ------------------------------------------------------------ PostgREST
        get("/rest/v1/{table}") {
            guarded {
                val uid = userOf(call)
                val params = call.request.queryParameters.entries().flatMap { e -> e.value.map { e.key to it } }
                call.json(200, selectRows(store, call.parameters["table"]!!, uid, params))
            }
        }
        post("/rest/v1/rpc/{fn}") {
            guarded {
                val uid = userOf(call)
                val body = call.bodyJson()
                val result = synchronized(store) { rpc(store, uid, call.parameters["fn"]!!, body) }
                call.json(200, when (result) {
                    null, JSONObject.NULL -> "null"
                    is String -> JSONObject.quote(result)
                    else -> result.toString()
                })
            }
        }
        post("/rest/v1/{table}") {
            guarded {
                val uid = userOf(call)
                val table = call.parameters["table"]!!
                val prefer = call.request.header("Prefer").orEmpty()
                val parsed = call.bodyText().let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }
                val rows = when (parsed) {
                    is JSONArray -> (0 until parsed.length()).map { parsed.getJSONObject(it) }
                    is JSONObject -> listOf(parsed)
                    else -> throw pgError(400, "PGRST102", "Empty or invalid json")
                }
                val onConflict = call.request.queryParameters["on_conflict"]?.split(',')?.map { it.trim() }
                val written = store.upsert(table, uid, rows, prefer.contains("resolution=merge-duplicates"), onConflict)
                if (prefer.contains("return=representation")) call.json(201, JSONArray(written))
                else call.respond(HttpStatusCode.Created)
            }
        }
        patch("/rest/v1/{table}") {
            guarded {
                val uid = userOf(call)
                val params = call.request.queryParameters.entries().flatMap { e -> e.value.map { e.key to it } }
                val hit = store.patch(call.parameters["table"]!!, uid, filtersOf(params), call.bodyJson())
                if (call.request.header("Prefer").orEmpty().contains("return=representation")) call.json(200, JSONArray(hit))
                else call.respond(HttpStatusCode.NoContent)
            }
        }
        delete("/rest/v1/{table}") {
            guarded {
                val uid = userOf(call)
                val params = call.request.queryParameters.entries().flatMap { e -> e.value.map { e.key to it } }
                val gone = store.delete(call.parameters["table"]!!, uid, filtersOf(params))
                if (call.request.header("Prefer").orEmpty().contains("return=representation")) call.json(200, JSONArray(gone))
                else call.respond(HttpStatusCode.NoContent)
            }
        }

        // ------------------------------------------------------------ storage
        fun objectPath(call: ApplicationCall, uid: String): Path {
            val segs = call.parameters.getAll("path").orEmpty()
            // Only the clips bucket is served, and its second segment must be the caller's user
            // id; in Supabase Storage the buckets and these access rules come from the project's
            // own bucket policies.
            if (segs.size < 3 || segs[0] != "clips" || segs.any { it == ".." || it == "." || it.isEmpty() }) {
                throw HttpFail(400, JSONObject().put("statusCode", "400").put("error", "InvalidKey").put("message", "Invalid key"))
            }
            if (segs[1].lowercase() != uid.lowercase()) {
                throw HttpFail(403, JSONObject().put("statusCode", "403").put("error", "Unauthorized").put("message", "new row violates row-level security policy"))
            }
            return segs.fold(store.objectsDir) { p, s -> p.resolve(s) }
        }
        val notFound = JSONObject().put("statusCode", "404").put("error", "not_found").put("message", "Object not found")

        get("/storage/v1/object/{path...}") {
            guarded {
                val segs = call.parameters.getAll("path").orEmpty()
                if (segs.firstOrNull() == "public") {
                    if (segs.drop(1) == listOf("releases", "version.json")) {
                        // STANDIN_APP_BUILD, by default the app's own build. The signature is zeros: no key
                        // signs for the stand-in, so the app's check refuses the archive it downloads.
                        val release = JSONObject().put("windows", JSONObject()
                            .put("url", "http://127.0.0.1:$port/storage/v1/object/public/releases/sysalia-windows-$appBuild.zip")
                            .put("ed25519", Base64.getEncoder().encodeToString(ByteArray(64)))
                            .put("build", appBuild).put("minimumBuild", 0).put("latest", "build $appBuild").put("size", 0))
                        call.json(200, release)
                    } else if (segs.drop(1) == listOf("releases", "sysalia-windows-$appBuild.zip")) {
                        // The offered build's archive: a zip with one note naming the build (not a release).
                        val zip = ByteArrayOutputStream().also { out ->
                            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("STAND-IN.txt")); it.write("Stand-in archive for build $appBuild.\n".toByteArray()) }
                        }
                        call.respondBytes(zip.toByteArray(), ContentType.parse("application/zip"))
                    } else call.json(404, notFound)
                    return@guarded
                }
                val file = objectPath(call, userOf(call))
                // The content type is chosen from the file name, .m4a giving audio/mp4 and
                // anything else octet-stream, whereas Supabase Storage answers with the content
                // type recorded at upload.
                if (!Files.isRegularFile(file)) call.json(404, notFound)
                else call.respondBytes(Files.readAllBytes(file), ContentType.parse(if (file.toString().endsWith(".m4a")) "audio/mp4" else "application/octet-stream"))
            }
        }
        post("/storage/v1/object/{path...}") {
            guarded {
                val file = objectPath(call, userOf(call))
                val bytes = call.bodyBytes()
                val upsert = call.request.header("x-upsert") == "true"
                if (Files.exists(file) && !upsert) {
                    call.json(400, JSONObject().put("statusCode", "409").put("error", "Duplicate").put("message", "The resource already exists"))
                    return@guarded
                }
                Files.createDirectories(file.parent)
                Files.write(file, bytes)
                val key = call.parameters.getAll("path")!!.joinToString("/")
                log("storage: stored $key (${bytes.size} bytes)")
                call.json(200, JSONObject().put("Key", key).put("Id", UUID.randomUUID().toString()))
            }
        }
        delete("/storage/v1/object/{path...}") {
            guarded {
                val file = objectPath(call, userOf(call))
                if (!Files.deleteIfExists(file)) call.json(400, notFound)
                else call.json(200, JSONObject().put("message", "Successfully deleted"))
            }
        }

        // ------------------------------------------------------------ functions
        head("/functions/v1/transcribe") { call.respond(HttpStatusCode.OK) }
        get("/functions/v1/transcribe") {
            guarded {
                val uid = userOf(call)
                val takeId = call.request.queryParameters["take_id"]
                if (takeId != null) {
                    call.json(200, JSONObject().put("take_id", takeId).put("operations", JSONArray(Functions.operationsOf(store, uid, takeId))))
                    return@guarded
                }
                val headerTake = call.request.header("X-Take-Id")?.lowercase()
                    ?: throw HttpFail(400, JSONObject().put("error", "invalid_take"))
                val ops = Functions.operationsOf(store, uid, headerTake)
                if (ops.isEmpty()) { call.json(404, JSONObject().put("error", "not_found")); return@guarded }
                val chunks = ops.filter { it.getString("operation_kind").startsWith("chunk/") }
                val sealed = chunks.mapNotNull { it.getString("operation_kind").split('/').getOrNull(1)?.toIntOrNull() }.distinct().sorted()
                val out = JSONObject().put("chunks", JSONArray(chunks)).put("sealedChunkIndexes", JSONArray(sealed))
                ops.firstOrNull { !it.getString("operation_kind").startsWith("chunk/") }?.let { out.put("send", it) }
                call.json(200, out)
            }
        }
        post("/functions/v1/{name}") {
            guarded {
                val uid = userOf(call)
                Functions(store, uid, call).dispatch(call.parameters["name"]!!, tokenTtl)
            }
        }

        // ------------------------------------------------------------ realtime
        webSocket("/realtime/v1/websocket") {
            val sub = RtSub(this)
            rtSubs += sub
            log("realtime: socket opened")
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val msg = runCatching { JSONObject(frame.readText()) }.getOrNull() ?: continue
                    val topic = msg.optString("topic")
                    val ref = msg.opt("ref") ?: JSONObject.NULL
                    fun reply(status: String, response: JSONObject) = outgoing.trySend(Frame.Text(JSONObject()
                        .put("topic", topic).put("event", "phx_reply").put("ref", ref).put("join_ref", msg.opt("join_ref") ?: JSONObject.NULL)
                        .put("payload", JSONObject().put("status", status).put("response", response)).toString()))
                    val payload = msg.optJSONObject("payload") ?: JSONObject()
                    when (msg.optString("event")) {
                        "heartbeat" -> reply("ok", JSONObject())
                        "phx_join" -> {
                            val uid = jwt.verify(payload.optString("access_token"))?.optString("sub")
                            val changes = payload.optJSONObject("config")?.optJSONArray("postgres_changes") ?: JSONArray()
                            val asked = (0 until changes.length()).mapNotNull { changes.optJSONObject(it) }
                            if (uid == null) { reply("error", JSONObject().put("reason", "Invalid token")); continue }
                            // Any filter other than user_id=eq.<own id> refuses the whole join
                            // here, whereas Supabase Realtime accepts other column filters and
                            // applies row security to what it sends.
                            val bad = asked.firstOrNull { it.optString("table") !in TABLES || (it.has("filter") && it.optString("filter") != "user_id=eq.$uid") }
                            if (bad != null) { reply("error", JSONObject().put("reason", "Unauthorized subscription ${bad.optString("table")}")); continue }
                            sub.userId = uid; sub.topic = topic; sub.tables = asked.map { it.optString("table") }.toSet()
                            reply("ok", JSONObject().put("postgres_changes", JSONArray(asked.mapIndexed { i, c -> JSONObject(c.toString()).put("id", i + 1) })))
                            outgoing.trySend(Frame.Text(JSONObject().put("topic", topic).put("event", "system").put("ref", JSONObject.NULL)
                                .put("payload", JSONObject().put("status", "ok").put("extension", "postgres_changes")
                                    .put("message", "Subscribed to PostgreSQL").put("channel", topic.removePrefix("realtime:"))).toString()))
                            log("realtime: $uid joined $topic for ${sub.tables}")
                        }
                        "access_token" -> {
                            // A valid token is only checked, never stored, so the subscription
                            // stays bound to the user of its join; Supabase Realtime adopts the
                            // new token for the channel.
                            val uid = jwt.verify(payload.optString("access_token"))?.optString("sub")
                            if (uid == null || (sub.userId != null && uid != sub.userId)) {
                                outgoing.trySend(Frame.Text(JSONObject().put("topic", topic).put("event", "system").put("ref", JSONObject.NULL)
                                    .put("payload", JSONObject().put("status", "error").put("message", "Invalid token")).toString()))
                            }
                        }
                        "phx_leave" -> { sub.tables = emptySet(); reply("ok", JSONObject()) }
                        else -> {}
                    }
                }
            } finally {
                rtSubs -= sub
                log("realtime: socket closed")
            }
        }

        // ------------------------------------------------------------ Soniox-shaped speech socket
        webSocket("/soniox") { Soniox(store, this).run() }
        webSocket("/transcribe-websocket") { Soniox(store, this).run() }
    }
}

// -------------------------------------------------------------------- RPCs

fun rpc(store: Store, uid: String, fn: String, body: JSONObject): Any? {
    val now = Clock.iso()
    fun insights(): JSONObject? = store.userRows("user_insights", uid).firstOrNull()
    fun suggestion(id: String): JSONObject? = insights()?.optJSONArray("suggestions")?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
    }
    fun dismiss(id: String, list: String): Boolean {
        val row = insights() ?: return false
        val arr = row.optJSONArray(list) ?: return false
        val idx = (0 until arr.length()).firstOrNull { arr.getJSONObject(it).optString("id") == id } ?: return false
        store.serverUpsert("user_insights", uid, emptyMap()) {
            arr.remove(idx)
            it.put("dismissed", (it.optJSONArray("dismissed") ?: JSONArray()).put(id))
        }
        return true
    }
    fun addVocab(word: String, replaces: String?, kind: String, insightId: String?): JSONObject =
        store.serverUpsert("user_vocabulary", uid, mapOf("word" to word, "kind" to kind)) {
            val ex = insightId?.let(::suggestion)?.optJSONArray("examples")?.optJSONObject(0)
            it.put("replaces", replaces ?: JSONObject.NULL).put("status", "committed").put("committed_at", now)
                .put("adopted_at", JSONObject.NULL).put("last_seen_at", JSONObject.NULL)
                .put("review_stage", 0).put("next_review_at", Clock.iso(Instant.now().plusSeconds(86_400)))
                .put("example_sentence", ex?.let { e -> e.optString("before") + word + e.optString("after") } ?: JSONObject.NULL)
                .put("example_span", if (ex != null) word else JSONObject.NULL)
        }
    fun reward(points: Int, variety: Boolean): JSONObject {
        val week = Clock.currentWeekStart().toString()
        val prog = store.serverUpsert("user_vocab_progress", uid, emptyMap()) {
            val last = it.optString("last_action_week").ifEmpty { null }
            val streak = when (last) {
                week -> it.optInt("streak_weeks", 1)
                Clock.currentWeekStart().minusWeeks(1).toString() -> it.optInt("streak_weeks") + 1
                else -> 1
            }
            it.put("points", it.optInt("points") + points).put("streak_weeks", streak)
                .put("best_streak", maxOf(streak, it.optInt("best_streak"))).put("last_action_week", week)
        }
        return JSONObject().put("points", prog.getInt("points")).put("streak_weeks", prog.getInt("streak_weeks"))
            .put("best_streak", prog.getInt("best_streak")).put("last_action_week", prog.getString("last_action_week"))
            .put("awarded", points).put("variety_bonus", variety)
    }
    return when (fn) {
        "referral_summary" -> JSONArray().put(store.recomputeReferral(uid))
        "ensure_insights_refresh" -> {
            val history = store.userRows("dictation_history", uid)
            val latest = history.mapNotNull { it.optString("updated_at").ifEmpty { null } }.maxWithOrNull { a, b -> compare(a, b) }
            val row = insights()
            if (row != null && row.opt("generated_at") != JSONObject.NULL && row.has("generated_at") &&
                (latest == null || compare(latest, row.optString("source_through")) <= 0)) false
            else {
                val dismissed = row?.optJSONArray("dismissed")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                val (sugg, tighten) = buildInsights(history, dismissed)
                store.serverUpsert("user_insights", uid, emptyMap()) {
                    it.put("suggestions", sugg).put("tighten", tighten).put("generated_at", now)
                        .put("source_through", latest ?: now)
                }
                true
            }
        }
        "dismiss_tighten" -> dismiss(body.optString("p_id"), "tighten")
        "dismiss_insight" -> dismiss(body.optString("p_insight_id"), "suggestions")
        "commit_vocab" -> {
            addVocab(body.optString("p_word"), body.optString("p_replaces").ifEmpty { null }, "word", body.optString("p_insight_id")); true
        }
        "commit_vocab_picks" -> {
            val s = suggestion(body.optString("p_insight_id")) ?: return JSONObject.NULL
            val words = body.optJSONArray("p_words")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            words.forEach { addVocab(it, s.optString("weak"), "word", s.optString("id")) }
            reward(10 * words.size + if (words.size > 1) 5 else 0, words.size > 1)
        }
        "commit_cut" -> {
            val filler = body.optString("p_filler")
            if (filler.isBlank()) return JSONObject.NULL
            addVocab(filler, null, "cut", body.optString("p_insight_id"))
            reward(5, false)
        }
        "retire_vocab" -> {
            val v = store.userRows("user_vocabulary", uid).firstOrNull { it.optString("word") == body.optString("p_word") && it.optString("kind", "word") == body.optString("p_kind", "word") }
            if (v == null) false else { store.serverUpsert("user_vocabulary", uid, mapOf("word" to v.getString("word"), "kind" to v.getString("kind"))) { it.put("status", "dismissed") }; true }
        }
        "due_reviews" -> JSONArray(store.userRows("user_vocabulary", uid)
            .filter { it.optString("status") in setOf("committed", "adopted") && compare(it.optString("next_review_at"), now) <= 0 }
            .map { JSONObject().put("word", it.getString("word")).put("replaces", it.opt("replaces")).put("example_sentence", it.opt("example_sentence"))
                .put("example_span", it.opt("example_span")).put("review_stage", it.optInt("review_stage")).put("next_review_at", it.opt("next_review_at")) })
        "mark_reviewed" -> {
            val v = store.userRows("user_vocabulary", uid).firstOrNull { it.optString("word") == body.optString("p_word") && it.optString("kind", "word") == body.optString("p_kind", "word") }
                ?: return JSONObject.NULL
            val stage = v.optInt("review_stage") + 1
            val days = listOf(1L, 3, 7, 14, 30, 60)[minOf(stage, 5)]
            val row = store.serverUpsert("user_vocabulary", uid, mapOf("word" to v.getString("word"), "kind" to v.getString("kind"))) {
                it.put("review_stage", stage).put("next_review_at", Clock.iso(Instant.now().plusSeconds(days * 86_400)))
            }
            JSONObject().put("word", row.getString("word")).put("review_stage", stage).put("next_review_at", row.getString("next_review_at"))
        }
        "tombstone_dictation_clip" -> {
            val id = body.optString("p_id").lowercase()
            val clip = store.userRows("dictation_clips", uid).firstOrNull { it.optString("id").lowercase() == id }
            val path = clip?.optString("storage_path")?.takeIf { it.isNotEmpty() } ?: body.optString("p_fallback_storage_path").lowercase()
            if (clip != null && !clip.optBoolean("deleted")) store.upsert("dictation_clips", uid, listOf(JSONObject().put("id", clip.getString("id")).put("deleted", true)), true, null)
            path
        }
        "rebuild_own_profile" -> {
            val facts = store.userRows("user_facts", uid).filter { it.optString("status") in setOf("pinned", "accepted", "confirmed") }
            val text = facts.joinToString(" ") { f -> f.optString("fact").trim().let { if (it.endsWith(".")) it else "$it." } }
            store.serverUpsert("user_profile", uid, emptyMap()) { it.put("profile", text) }
            store.changeListener?.invoke(uid, "user_profile", "UPDATE", store.userRows("user_profile", uid).first())
            JSONObject.NULL
        }
        "request_profile_audit" -> {
            // The audit proposes a fact from the history: the app dictated into most often.
            val apps = store.userRows("dictation_history", uid).filter { !it.optBoolean("deleted") }
                .mapNotNull { it.optString("app_name").ifEmpty { null } }.groupingBy { it }.eachCount()
            apps.maxByOrNull { it.value }?.let { (app, n) ->
                val fact = "Dictates most often in $app"
                if (store.userRows("user_facts", uid).none { it.optString("fact") == fact }) {
                    store.upsert("user_facts", uid, listOf(JSONObject().put("fact", fact).put("category", "work").put("status", "proposed")
                        .put("confidence", minOf(1.0, n / 10.0)).put("evidence", JSONArray().put(JSONObject().put("src", "history").put("at", now)))), false, null)
                }
            }
            JSONObject.NULL
        }
        else -> throw pgError(404, "PGRST202", "Could not find the function public.$fn in the schema cache")
    }
}

// -------------------------------------------------------------------- edge functions

class Functions(private val store: Store, private val uid: String, private val call: ApplicationCall) {
    companion object {
        fun operationsOf(store: Store, uid: String, takeId: String): List<JSONObject> = synchronized(store) {
            val ops = store.operations.optJSONObject(takeId.lowercase()) ?: return emptyList()
            ops.keySet().map { ops.getJSONObject(it) }.filter { it.optString("user_id") == uid }
                .map { JSONObject(it.toString()).apply { remove("user_id") } }
        }
    }

    private fun take(takeId: String): JSONObject? = store.takes.optJSONObject(takeId.lowercase())?.takeIf { it.optString("user_id") == uid }

    private fun requireTake(id: String): String {
        if (!UUID_RX.matches(id)) throw HttpFail(400, JSONObject().put("error", "invalid_take"))
        return id.lowercase()
    }

    private fun state(s: String) = JSONObject().put("ok", true).put("state", s)

    suspend fun dispatch(name: String, tokenTtl: Long) {
        when (name) {
            "transcribe" -> transcribe()
            "transcription-session" -> transcriptionSession(call.bodyJson())
            "transcription-complete" -> transcriptionComplete(call.bodyJson())
            "enhance" -> enhance(call.bodyJson())
            "enhance-stream" -> enhanceStream()
            "propose-terms" -> {
                val b = call.bodyJson()
                val props = proposals(b.optString("inserted"), b.optString("final"))
                val fin = b.optString("final")
                val candidates = b.optJSONArray("candidates")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                call.json(200, JSONObject().put("proposals", JSONArray(props))
                    .put("verdict", if (props.isNotEmpty()) "accepted" else "silence")
                    .put("candidates", JSONArray(candidates.map { JSONObject().put("term", it).put("keep", replaceWord(fin, it, "") != fin) }))
                    .put("learningContract", b.optString("learningContract", "contextual-versioned-v3")))
            }
            "term-suggest" -> {
                val b = call.bodyJson()
                val candidates = b.optJSONArray("candidates")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                val props = termSuggestions(b.optString("inserted"), b.optString("context"), candidates)
                call.json(200, JSONObject().put("proposals", JSONArray(props)).put("verdict", if (props.isNotEmpty()) "accepted" else "silence")
                    .put("candidates", JSONArray(candidates.map { c -> JSONObject().put("term", c).put("keep", props.any { it.getString("correct") == c }) })))
            }
            "refine-note" -> {
                val b = call.bodyJson()
                val text = refine(b.optString("text"), b.optString("transform").ifEmpty { null }, b.optString("instruction").ifEmpty { null })
                if (text.isBlank()) throw HttpFail(422, JSONObject().put("error", "empty_text"))
                call.json(200, JSONObject().put("text", text))
            }
            "title-note" -> {
                val t = title(call.bodyJson().optString("text"))
                if (t.isBlank()) throw HttpFail(422, JSONObject().put("error", "empty_text"))
                call.json(200, JSONObject().put("title", t))
            }
            "redeem-referral" -> {
                val code = call.bodyJson().optString("code").trim().uppercase()
                val status = synchronized(store) {
                    val me = store.userById(uid)!!
                    val owner = store.users.keySet().map { store.users.getJSONObject(it) }.firstOrNull { store.referralCode(it.getString("id")) == code }
                    when {
                        owner == null -> "invalid"
                        owner.getString("id") == uid -> "own_code"
                        me.optString("referred_by").isNotEmpty() -> "already_redeemed"
                        else -> { me.put("referred_by", owner.getString("id")); store.save(); store.recomputeReferral(owner.getString("id")); "redeemed" }
                    }
                }
                call.json(200, JSONObject().put("status", status))
            }
            "delete-account" -> {
                store.deleteUser(uid)
                log("auth: deleted account $uid")
                call.json(200, JSONObject().put("deleted", true))
            }
            else -> throw HttpFail(404, JSONObject().put("error", "function_not_found").put("name", name))
        }
    }

    // ---- transcribe (batch upload, durable operations)

    private suspend fun transcribe() {
        val takeId = call.request.header("X-Take-Id")
        val opId = call.request.header("X-Operation-Id")
        val digest = call.request.header("X-Input-Digest")
        val kind = call.request.header("X-Operation-Kind")
        opId?.let { call.response.header("X-Operation-Id", it) }
        call.request.header("X-Operation-Action")?.let { action ->
            val t = requireTake(takeId ?: "")
            synchronized(store) {
                when (action) {
                    "acknowledge" -> store.operations.optJSONObject(t)?.let { ops ->
                        ops.keySet().map { ops.getJSONObject(it) }.filter { it.optString("operation_id") == opId && it.optString("user_id") == uid }
                            .forEach { it.remove("response_body"); it.put("acknowledged_at", Clock.iso()) }
                    }
                    "delete-take" -> if (store.operations.optJSONObject(t)?.let { o -> o.keySet().all { o.getJSONObject(it).optString("user_id") == uid } } != false) store.operations.remove(t)
                    else -> throw HttpFail(400, JSONObject().put("error", "unknown_action"))
                }
                store.save()
            }
            call.respond(HttpStatusCode.NoContent)
            return
        }
        // A retried operation with the same identity replays its stored answer; another input under the same id conflicts.
        if (takeId != null && opId != null) {
            val t = requireTake(takeId)
            val existing = synchronized(store) {
                store.operations.optJSONObject(t)?.let { o -> o.keySet().map { o.getJSONObject(it) }.firstOrNull { it.optString("operation_id") == opId } }
            }
            if (existing != null && existing.optString("user_id") == uid) {
                if (existing.optString("input_digest") != digest) throw HttpFail(409, JSONObject().put("error", "operation_conflict").put("operation_id", opId))
                val body = existing.optString("response_body")
                if (existing.optString("state") == "completed" && body.isNotEmpty()) { call.json(200, body); return }
                if (existing.optString("state") == "completed") {
                    throw HttpFail(410, JSONObject().put("error", "operation_result_expired").put("operation_id", opId))
                }
            }
        }
        val parts = parseMultipart(call.request.header("Content-Type").orEmpty(), call.bodyBytes())
        val file = parts.firstOrNull { it.name == "file" } ?: throw HttpFail(400, JSONObject().put("error", "missing_file"))
        val fields = parts.filter { it.filename == null }.associate { it.name to String(it.data, Charsets.UTF_8) }
        val used = store.weeklyWords(uid); val limit = store.weeklyLimit(uid)
        if (used >= limit) {
            throw HttpFail(402, JSONObject().put("error", "quota_exceeded").put("used", used).put("limit", limit)
                .put("resets_at", Clock.iso(Clock.currentWeekStart().plusWeeks(1).atStartOfDay().toInstant(ZoneOffset.UTC))))
        }
        val pcm = decodeAudio(file.data) ?: throw HttpFail(415, JSONObject().put("error", "unsupported_audio"))
        val terms = fields["prompt_terms"]?.let { runCatching { JSONArray(it) }.getOrNull() }?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val result = transcriptionJson(pcm, fields["language"], (terms + listOfNotNull(fields["prompt"])).joinToString(","))
        val text = result.getString("text")
        val words = wordsOf(text).size
        store.addUsage(uid, words, pcm.durationSec, fields["local_day"])
        synchronized(store) { store.rememberTranscript(uid, text); store.save() }
        log("transcribe: ${"%.2f".format(pcm.durationSec)} s of audio -> \"$text\"")
        val body = result.toString()
        if (takeId != null && opId != null && kind != null && digest != null) synchronized(store) {
            val t = takeId.lowercase()
            val ops = store.operations.optJSONObject(t) ?: JSONObject().also { store.operations.put(t, it) }
            val now = Instant.now()
            ops.put(kind, JSONObject().put("user_id", uid).put("operation_kind", kind).put("operation_id", opId).put("input_digest", digest)
                .put("state", "completed").put("authorized_at", Clock.iso(now)).put("expires_at", Clock.iso(now.plusSeconds(86_400)))
                .put("recipe", JSONObject().put("content_type", file.contentType ?: "application/octet-stream")
                    .put("engine", fields["provider"] ?: "groq").put("language", fields["language"] ?: JSONObject.NULL)
                    .put("prompt", fields["prompt"] ?: JSONObject.NULL).put("prompt_terms", JSONArray(terms))
                    .put("temperature", fields["temperature"]?.toDoubleOrNull() ?: 0.0)
                    .put("duration_ms", fields["duration_ms"]?.toLongOrNull() ?: (pcm.durationSec * 1000).toLong())
                    .put("local_day", fields["local_day"] ?: LocalDate.now(ZoneOffset.UTC).toString())
                    .put("audio_sha256", sha256Hex(file.data)))
                .put("response_status", 200).put("response_content_type", "application/json")
                .put("response_body", body).put("response_sha256", sha256Hex(body)))
            store.save()
        }
        call.json(200, body)
    }

    // ---- Soniox admission, hints, fallback claims

    private suspend fun transcriptionSession(b: JSONObject) {
        when (b.optString("action")) {
            "hint" -> call.json(200, JSONObject().put("should_attempt_soniox", System.getenv("STANDIN_ASR_ROUTE") != "groq_batch")
                .put("config_version", 1).put("expires_at", Clock.iso(Instant.now().plusSeconds(600)))
                .put("cohort_eligible", true).put("platform_eligible", b.optString("platform") == "windows")
                .put("context_mode", "dictionary_terms_v2").put("cleanup_host", "supabase"))
            "claim_fallback" -> {
                val t = requireTake(b.optString("take_id"))
                val s = synchronized(store) {
                    val take = take(t) ?: return@synchronized "missing"
                    when (take.optString("state")) {
                        "completed", "cancelled" -> take.getString("state")
                        else -> { take.put("state", "groq_fallback_claimed").put("fallback_reason", b.optString("reason")); store.save(); "groq_fallback_claimed" }
                    }
                }
                call.json(200, state(s))
            }
            "cancel_release" -> {
                val t = requireTake(b.optString("take_id"))
                val s = synchronized(store) {
                    val take = take(t) ?: return@synchronized "missing"
                    if (take.optString("state") == "completed") "completed"
                    else { take.put("state", "cancelled"); store.save(); "cancelled" }
                }
                call.json(200, state(s))
            }
            "" -> {
                val t = requireTake(b.optString("take_id"))
                val existing = take(t)
                if (existing?.optString("state") == "completed") { call.json(200, JSONObject().put("route", "completed")); return }
                if (System.getenv("STANDIN_ASR_ROUTE") == "groq_batch") {
                    call.json(200, JSONObject().put("route", "groq_batch").put("reason", "soniox_disabled")); return
                }
                // Past the weekly limit no realtime session is opened: the batch upload answers 402.
                if (store.weeklyWords(uid) >= store.weeklyLimit(uid)) {
                    call.json(200, JSONObject().put("route", "groq_batch").put("reason", "quota_exceeded")); return
                }
                val key = "temp:" + randomHex(16)
                val ref = UUID.randomUUID().toString()
                synchronized(store) {
                    store.takes.put(t, JSONObject().put("user_id", uid).put("state", "admitted").put("temp_key", key)
                        .put("key_expires_at", Instant.now().plusSeconds(60).toEpochMilli()).put("reference_id", ref)
                        .put("platform", b.optString("platform")).put("app_build", b.opt("app_build"))
                        .put("language_hints", b.optJSONArray("language_hints") ?: JSONArray()).put("created_at", Clock.iso()))
                    store.save()
                }
                call.json(200, JSONObject().put("route", "soniox_realtime").put("temp_api_key", key)
                    .put("session", JSONObject().put("reference_id", ref).put("config_version", 1)
                        .put("max_session_duration_seconds", 600).put("context_mode", "dictionary_terms_v2")))
            }
            else -> throw HttpFail(400, JSONObject().put("error", "unknown_action"))
        }
    }

    /** Records a take's realtime transcript once; later calls get the state the take already has. */
    private fun completeTake(t: String, raw: String, durationMs: Long, localDay: String?): String {
        var countWords = false
        val s = synchronized(store) {
            val take = take(t) ?: return@synchronized "missing"
            when (take.optString("state")) {
                "cancelled", "groq_fallback_claimed" -> take.getString("state")
                "completed" -> "completed"
                else -> {
                    take.put("state", "completed").put("raw_text", raw).put("completed_at", Clock.iso())
                    store.rememberTranscript(uid, raw); store.save(); countWords = true; "completed"
                }
            }
        }
        if (countWords) store.addUsage(uid, wordsOf(raw).size, durationMs / 1000.0, localDay)
        return s
    }

    private suspend fun transcriptionComplete(b: JSONObject) {
        val t = requireTake(b.optString("take_id"))
        val raw = b.optString("raw_text")
        val s = completeTake(t, raw, b.optLong("duration_ms", 0), b.optString("local_day").ifEmpty { null })
        val out = state(s)
        if (s == "completed") {
            out.put("raw_fingerprint", sha256Hex(raw))
            out.put("context_classification", b.opt("context_classification") ?: JSONObject.NULL)
        }
        call.json(200, out)
    }

    // ---- cleanup

    private suspend fun streamPieces(text: String, promptTokens: Int, event: (String) -> JSONObject, done: JSONObject?) {
        val pieces = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()
        call.respondBytesWriter(ContentType.Text.EventStream, HttpStatusCode.OK) {
            for (p in pieces) {
                writeStringUtf8("data: ${event(p)}\n\n"); flush(); delay(5)
            }
            val usage = JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", pieces.size)
                .put("completion_tokens_details", JSONObject().put("reasoning_tokens", 0))
            writeStringUtf8("data: ${JSONObject().put("choices", JSONArray()).put("usage", usage)}\n\n")
            done?.let { writeStringUtf8("data: $it\n\n") }
            writeStringUtf8("data: [DONE]\n\n"); flush()
        }
    }

    private suspend fun enhance(req: JSONObject) {
        val started = System.nanoTime()
        val raw = req.optString("rawTranscript")
        val cleaned = cleanup(req)
        val app = req.optJSONObject("context")?.let {
            " (app ${it.optString("app")}, ${it.optString("kind")}, field \"${it.optString("field")}\", sample \"${it.optString("sample")}\")"
        } ?: ""
        log("enhance: \"$raw\" -> \"$cleaned\"$app")
        // A cleanup that names its realtime take also completes that take with the transcript it carries.
        req.optJSONObject("sonioxSession")?.let { ss ->
            val t = ss.optString("take_id")
            if (UUID_RX.matches(t)) call.response.header("X-Soniox-Complete",
                completeTake(t.lowercase(), raw, ss.optLong("duration_ms", 0), ss.optString("local_day").ifEmpty { null }))
        }
        call.response.header("X-Cleanup-Effort", if (req.optString("mode", "clean") == "clean") "low" else "medium")
        call.response.header("Server-Timing", "total;dur=${(System.nanoTime() - started) / 1_000_000}")
        if (call.request.header("Accept").orEmpty().contains("text/event-stream")) {
            streamPieces(cleaned, wordsOf(raw).size + (req.optJSONArray("hints")?.length() ?: 0),
                { p -> JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", p)))) }, null)
        } else {
            call.json(200, JSONObject().put("text", cleaned))
        }
    }

    /** Protocol 2: the transcript is named by its digest (sha256 hex of its UTF-8), as the server received it. */
    private suspend fun enhanceStream() {
        val digest = call.request.header("X-Transcript-Digest")?.lowercase()
            ?: throw HttpFail(400, JSONObject().put("error", "missing_transcript_digest"))
        val entry = synchronized(store) { store.transcripts.optJSONObject(digest)?.takeIf { it.optString("user_id") == uid } }
            ?: throw HttpFail(409, JSONObject().put("error", "unknown_transcript").put("digest", digest))
        val raw = entry.getString("text")
        val cleaned = cleanup(JSONObject().put("mode", "clean"), raw)
        log("enhance-stream: \"$raw\" -> \"$cleaned\"")
        streamPieces(cleaned, wordsOf(raw).size,
            { p -> JSONObject().put("type", "delta").put("text", p).put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", p)))) },
            JSONObject().put("type", "done"))
    }
}

// -------------------------------------------------------------------- Soniox-shaped realtime speech

class Soniox(private val store: Store, private val ws: DefaultWebSocketServerSession) {
    private suspend fun send(o: JSONObject) = ws.outgoing.send(Frame.Text(o.toString()))

    private suspend fun fail(code: Int, type: String, message: String) {
        log("soniox: error $type: $message")
        send(JSONObject().put("error_code", code).put("error_type", type).put("error_message", message))
        ws.close(CloseReason(CloseReason.Codes.NORMAL, type))
    }

    suspend fun run() {
        val first = ws.incoming.receiveCatching().getOrNull() ?: return
        val config = (first as? Frame.Text)?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?: return fail(400, "invalid_request", "first message must be a JSON config")
        val key = config.optString("api_key")
        val (takeId, take) = synchronized(store) {
            store.takes.keySet().firstOrNull { store.takes.getJSONObject(it).optString("temp_key") == key }?.let { it to store.takes.getJSONObject(it) }
        } ?: return fail(401, "unauthenticated", "Invalid API key")
        if (take.optLong("key_expires_at") < System.currentTimeMillis() || take.optBoolean("key_used")) {
            return fail(401, "temp_api_key_session_expired", "Temporary API key expired or already used")
        }
        if (config.optString("model").isEmpty()) return fail(400, "invalid_request", "model is required")
        val format = config.optString("audio_format", "pcm_s16le")
        if (format != "pcm_s16le") return fail(400, "invalid_request", "unsupported audio_format $format")
        val rate = config.optInt("sample_rate", 16000)
        val channels = config.optInt("num_channels", 1)
        if (rate !in 8000..48000 || channels !in 1..2) return fail(400, "invalid_request", "invalid sample_rate or num_channels")
        synchronized(store) { take.put("key_used", true).put("state", take.optString("state").let { if (it == "admitted") "streaming" else it }); store.save() }
        // Every token carries the first language hint, or en, even when language identification is
        // requested; Soniox reports the language it detects for each token.
        val language = config.optJSONArray("language_hints")?.optString(0)?.ifEmpty { null } ?: "en"
        val terms = config.optJSONObject("context")?.optJSONArray("terms")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val maxMs = 600_000
        log("soniox: session for take $takeId ($rate Hz, $channels ch, language $language, ${terms.size} terms)")

        val vad = Vad(rate)
        val words = mutableListOf<String>()
        var lastSentMs = 0
        fun token(s: Stretch, final: Boolean): JSONObject {
            val w = terms.firstOrNull { it.equals(s.word, ignoreCase = true) } ?: s.word
            val text = (if (words.isEmpty() && final) "" else if (words.isEmpty()) "" else " ") + w
            if (final) words += w
            // Confidence is a fixed 0.9, where Soniox gives each token its own score.
            return JSONObject().put("text", text).put("start_ms", s.startMs).put("end_ms", s.endMs)
                .put("confidence", 0.9).put("is_final", final).put("language", language)
        }
        suspend fun result(finals: List<Stretch>, finished: Boolean) {
            val tokens = JSONArray()
            finals.forEach { tokens.put(token(it, true)) }
            if (!finished) vad.openStretch?.let { tokens.put(token(it, false)) }
            // Both counters carry the same value, whereas Soniox's total_audio_proc_ms also covers
            // audio behind non-final tokens and can run ahead of final_audio_proc_ms.
            val o = JSONObject().put("tokens", tokens).put("final_audio_proc_ms", vad.processedMs).put("total_audio_proc_ms", vad.processedMs)
            if (finished) o.put("finished", true)
            send(o)
            lastSentMs = vad.processedMs
        }

        while (true) {
            val frame = ws.incoming.receiveCatching().getOrNull() ?: break
            when (frame) {
                is Frame.Binary -> {
                    val done = vad.feed(pcmFromS16le(frame.readBytes(), channels))
                    if (vad.processedMs > maxMs) return fail(400, "max_duration_reached", "maximum session duration reached")
                    if (done.isNotEmpty() || vad.processedMs - lastSentMs >= 200) result(done, false)
                }
                is Frame.Text -> {
                    val text = frame.readText()
                    if (text.isEmpty()) {
                        result(vad.finish(), true)
                        val transcript = words.joinToString(" ")
                        synchronized(store) { take.put("soniox_text", transcript); store.rememberTranscript(take.getString("user_id"), transcript); store.save() }
                        log("soniox: take $takeId finished, ${vad.processedMs} ms -> \"$transcript\"")
                        ws.close(CloseReason(CloseReason.Codes.NORMAL, "finished"))
                        return
                    }
                    val msg = runCatching { JSONObject(text) }.getOrNull()
                    // A finalize request turns the open stretch into final tokens but sends no
                    // "<fin>" marker token, which Soniox adds once finalization completes.
                    if (msg?.optString("type") == "finalize") result(vad.finish(), false)
                }
                else -> {}
            }
        }
        log("soniox: take $takeId closed by the client before the end of stream")
    }
}

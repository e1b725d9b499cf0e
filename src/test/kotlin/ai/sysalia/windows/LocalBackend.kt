/*
 * Serves every request from one HttpServer context whose handler dispatches on path prefixes, so
 * the order of those checks decides which route answers. All state lives in the in-memory maps and
 * the clock counter, and both handle and rows lock the instance, so a test reading rows never sees
 * a request half applied. Tests start the server by constructing it, seed or inspect tables,
 * objects, files and functions, point clients at url or config, and stop it with close.
 */
package ai.sysalia.windows

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telrivio.core.SupabaseConfig
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small backend on 127.0.0.1 for the app-services tests: password sign-in and refresh, a
 * PostgREST-like table store (upsert on `on_conflict`, `eq/neq/gt` filters, `order`, `limit`,
 * `offset`, server-set `updated_at`), the clip tombstone RPC, Storage objects, fixed files under
 * [files], operation actions (acknowledge, delete-take) and edge functions answered by the
 * [functions] a test sets (name → request body → reply).
 */
class LocalBackend(private val password: String = "pw", port: Int = 0) : AutoCloseable {
    /**
     * Rows are held as the JSONObjects that were posted, and upserts and patches change them in
     * place, so a row already returned by a GET can change later.
     */
    val tables = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val objects = ConcurrentHashMap<String, ByteArray>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val functions = ConcurrentHashMap<String, (JSONObject) -> String>()
    /**
     * One counter feeds both token numbers and updated_at stamps, so every sign-in and every write
     * moves it forward.
     */
    private var clock = 0L
    /**
     * Port 0 lets the system choose a free port; url reads back the port that was actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val config: SupabaseConfig get() = SupabaseConfig(url, "anon")

    init {
        // Any exception while handling is answered as a 500 carrying the exception text, so the
        // client gets a response with the cause in it.
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, it.toString()) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /**
     * The copy is taken under the same instance lock that handle holds, so a batch upsert is seen
     * either whole or not at all.
     */
    fun rows(table: String): List<JSONObject> = synchronized(this) { tables[table].orEmpty().toList() }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        // The public storage prefix must be tested before the general object prefix, which it
        // starts with; any request with an X-Operation-Action header gets 204 whatever its path,
        // because that check runs before the functions and REST routes.
        when {
            path == "/auth/v1/token" -> signIn(ex, query["grant_type"], JSONObject(String(body)))
            path.startsWith("/storage/v1/object/public/") -> files[path.removePrefix("/storage/v1/object/public/")]
                ?.let { reply(ex, 200, it) } ?: reply(ex, 404, "{}")
            path.startsWith("/storage/v1/object/") -> storage(ex, path.removePrefix("/storage/v1/object/"), body)
            ex.requestHeaders.getFirst("X-Operation-Action") != null -> reply(ex, 204, "")
            path.startsWith("/functions/v1/") -> functions[path.removePrefix("/functions/v1/")]
                ?.let { reply(ex, 200, it(JSONObject(String(body).ifEmpty { "{}" }))) } ?: reply(ex, 404, "{}")
            // The exact tombstone path is tested before the generic RPC prefix, which answers
            // "true" to every other RPC.
            path == "/rest/v1/rpc/tombstone_dictation_clip" -> tombstoneClip(ex, JSONObject(String(body)))
            path.startsWith("/rest/v1/rpc/") -> reply(ex, 200, "true")
            path.startsWith("/rest/v1/") -> table(ex, path.removePrefix("/rest/v1/"), query, body)
            else -> reply(ex, 404, "{}")
        }
    }

    private fun signIn(ex: HttpExchange, grant: String?, req: JSONObject) {
        // Refresh succeeds for any token that starts with "refresh-", including tokens this server
        // never issued.
        val ok = when (grant) {
            "password" -> req.optString("password") == password
            "refresh_token" -> req.optString("refresh_token").startsWith("refresh-")
            else -> false
        }
        if (!ok) return reply(ex, 400, """{"error_description":"Invalid login credentials"}""")
        val session = JSONObject()
            .put("access_token", "access-${++clock}")
            .put("refresh_token", "refresh-$clock")
            .put("expires_in", 3600)
            .put("user", JSONObject().put("id", USER_ID).put("email", req.optString("email", "a@b.c")))
        reply(ex, 200, session.toString())
    }

    /** Marks the clip row deleted and answers its storage path (else the fallback), as the RPC does. */
    private fun tombstoneClip(ex: HttpExchange, req: JSONObject) {
        // An unknown p_id changes no row, and the reply is then p_fallback_storage_path.
        val row = tables["dictation_clips"]?.firstOrNull { it.optString("id") == req.getString("p_id") }
        row?.put("deleted", true)?.put("updated_at", stamp())
        // JSONObject.quote turns the path into a JSON string literal, quotes included.
        reply(ex, 200, JSONObject.quote(row?.optString("storage_path") ?: req.getString("p_fallback_storage_path")))
    }

    private fun storage(ex: HttpExchange, key: String, body: ByteArray) {
        when (ex.requestMethod) {
            "POST" -> if (objects.containsKey(key) && ex.requestHeaders.getFirst("x-upsert") != "true") {
                reply(ex, 409, """{"error":"Duplicate"}""")
            } else {
                objects[key] = body
                reply(ex, 200, """{"Key":"$key"}""")
            }
            "GET" -> objects[key]?.let { reply(ex, 200, it) } ?: reply(ex, 404, "{}")
            "DELETE" -> { objects.remove(key); reply(ex, 200, "[]") }
            else -> reply(ex, 405, "{}")
        }
    }

    private fun table(ex: HttpExchange, name: String, query: Map<String, String>, body: ByteArray) {
        val rows = tables.getOrPut(name) { mutableListOf() }
        // Every query parameter other than the reserved ones is read as a column filter of the
        // form op.value, for example status=eq.adopted.
        val filters = query.filterKeys { it !in setOf("select", "order", "limit", "offset", "on_conflict") }
        fun matches(row: JSONObject) = filters.all { (col, cond) ->
            val op = cond.substringBefore('.')
            val v = cond.substringAfter('.')
            // A missing or JSON-null column gives null, so eq fails, neq passes and gt fails;
            // values are compared as text, so gt.9 does not match "10".
            val have = if (row.has(col) && !row.isNull(col)) row.get(col).toString() else null
            when (op) {
                "eq" -> have == v
                "neq" -> have != v
                "gt" -> have != null && have > v
                else -> true
            }
        }
        when (ex.requestMethod) {
            "GET" -> {
                var out = rows.filter(::matches)
                // Sort keys are applied from last to first with stable sorts, so the first key
                // ends up primary: order=a.desc,b sorts by b, then by a descending.
                query["order"]?.split(',')?.reversed()?.forEach { spec ->
                    val col = spec.substringBefore('.')
                    out = if (spec.endsWith(".desc")) out.sortedByDescending { it.optString(col) } else out.sortedBy { it.optString(col) }
                }
                // The offset is dropped before the limit is taken, so offset=2&limit=3 gives rows
                // 3 to 5 of the filtered, sorted list.
                val offset = query["offset"]?.toInt() ?: 0
                val limit = query["limit"]?.toInt() ?: Int.MAX_VALUE
                reply(ex, 200, JSONArray(out.drop(offset).take(limit)).toString())
            }
            "POST" -> {
                // The body may be one object or an array of them, and both are handled as an
                // array.
                val incoming = String(body).trim().let { if (it.startsWith("[")) JSONArray(it) else JSONArray().put(JSONObject(it)) }
                // Rows are matched on the on_conflict columns, compared as text, and on id when
                // none are given.
                val keys = (query["on_conflict"] ?: "id").split(',')
                for (i in 0 until incoming.length()) {
                    // user_id and updated_at are always set by the server, overwriting whatever
                    // the client sent.
                    val row = incoming.getJSONObject(i).put("user_id", USER_ID).put("updated_at", stamp())
                    val old = rows.firstOrNull { o -> keys.all { o.opt(it)?.toString() == row.opt(it)?.toString() } }
                    // A new row is given deleted=false unless it brought its own value; a matched
                    // row is merged field by field, so columns the request left out keep their old
                    // values.
                    if (old == null && !row.has("deleted")) row.put("deleted", false)
                    if (old == null) rows += row else row.keys().forEach { old.put(it, row.get(it)) }
                }
                reply(ex, 201, "")
            }
            "PATCH" -> {
                val patch = JSONObject(String(body))
                // Each matching row takes every patched field and a fresh updated_at stamp.
                rows.filter(::matches).forEach { r -> patch.keys().forEach { r.put(it, patch.get(it)) }; r.put("updated_at", stamp()) }
                reply(ex, 204, "")
            }
            "DELETE" -> { rows.removeAll(::matches); reply(ex, 204, "") }
            else -> reply(ex, 405, "{}")
        }
    }

    /** Fixed-width, strictly increasing timestamps, so `gt.` compares them as text. */
    private fun stamp(): String = "2026-01-01T00:00:00.%06d+00:00".format(++clock)

    /**
     * Pairs without '=' are ignored, and a key that appears twice keeps its last value.
     */
    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(ex: HttpExchange, code: Int, text: String) = reply(ex, code, text.toByteArray())

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray) {
        // A length of -1 tells HttpServer that no body follows; a 204 is always sent that way,
        // even when text was given.
        ex.sendResponseHeaders(code, if (bytes.isEmpty() || code == 204) -1 else bytes.size.toLong())
        // With no body to write, closing the exchange ends the response.
        if (bytes.isNotEmpty() && code != 204) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    companion object {
        const val USER_ID = "0a6f0c9e-5b0e-4a47-9a52-6f1c3f1f0b11"
    }
}

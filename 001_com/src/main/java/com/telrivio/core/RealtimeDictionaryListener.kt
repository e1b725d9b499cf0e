package com.telrivio.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Near-live sync via Supabase Realtime postgres_changes — subscribes to all changes on
 * the user's six tables and calls onChange for each change event.
 *
 * Speaks the Phoenix Channels protocol over Supabase's /realtime/v1/websocket with
 * hand-built frames on OkHttp.
 */
class RealtimeDictionaryListener(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val onChange: () -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp's own WebSocket ping runs alongside the 25s Phoenix heartbeat. A missed pong surfaces
     * as onFailure, which goes through retry().
     */
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    @Volatile private var stopped = false
    @Volatile private var started = false
    @Volatile private var socket: WebSocket? = null
    private var heartbeatJob: Job? = null

    // Forward exponential backoff (1→2→4…60s), reset to 1 only after HEARTBEAT_HEALTHY_MS of a
    // live channel — so a connect-then-fail loop still escalates and a brief join blip can't
    // reset it to hammering.
    @Volatile private var backoffSeconds = 1L
    @Volatile private var openedAtMs = 0L
    @Volatile private var ref = 1

    fun start() {
        // Repeated start() calls are no-ops.
        if (started) return
        started = true
        connect()
    }

    fun stop() {
        stopped = true
        heartbeatJob?.cancel()
        socket?.close(1000, null)
        // Cancelling the scope also drops any pending retry delay and heartbeat. Since started
        // stays true, start() cannot revive the listener.
        scope.cancel()
    }

    private fun connect() {
        if (stopped) return
        scope.launch {
            // A throwing token provider is treated like a missing token and falls through to
            // retry().
            val token = runCatching { tokens.accessToken() }.getOrNull()
            val userId = token?.let(::jwtSub)
            // Without a token or its sub there is no user_id filter to join with, so back off
            // instead of connecting.
            if (token == null || userId == null) { retry(); return@launch }
            val request = Request.Builder().url(socketUrl(config.url.toString(), config.anonKey)).build()
            socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Marks when the channel opened; retry() compares against it to decide whether
                    // to reset backoff.
                    openedAtMs = System.currentTimeMillis()
                    webSocket.send(joinMessage(userId, token))
                    startHeartbeat(webSocket)
                    SyncLog.log("realtime: connected — catch-up pull")
                    // Also fires on every reconnect, so changes made while disconnected are picked
                    // up even though no change event arrives for them.
                    onChange() // catch up anything missed offline
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    when {
                        isPostgresChange(text) -> { SyncLog.log("realtime: change event — pull"); onChange() }
                        // A server error frame killed the channel — cancel() drives
                        // onFailure → retry(), which reconnects with a freshly-minted token.
                        isErrorFrame(text) -> {
                            SyncLog.log("realtime: error frame ${text.take(160)}")
                            webSocket.cancel()
                        }
                    }
                }
                // Both onFailure and onClosed stop the heartbeat and schedule a reconnect unless
                // stop() has run.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    SyncLog.log("realtime: connection lost (${t.message}) — retry in ${backoffSeconds}s")
                    heartbeatJob?.cancel(); retry()
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    SyncLog.log("realtime: closed ($code) — retry in ${backoffSeconds}s")
                    heartbeatJob?.cancel(); retry()
                }
            })
            // stop() may have run before the socket was assigned; tear it down so it doesn't stay open.
            if (stopped) socket?.cancel()
        }
    }

    private fun retry() {
        if (stopped) return
        // Health is judged before openedAtMs is cleared. Clearing it means a later failure without
        // a fresh onOpen can never count as healthy from an old open time.
        val wasHealthy = openedAtMs > 0 && System.currentTimeMillis() - openedAtMs >= HEARTBEAT_HEALTHY_MS
        openedAtMs = 0L
        scope.launch {
            delay(backoffSeconds * 1000)
            // The wait above already used the current value. A healthy channel resets backoff for
            // the next retry, not this one. Unhealthy waits run 1, 2, 4, 8, 16, 32, 60, 60…
            // seconds.
            backoffSeconds = if (wasHealthy) 1L else (backoffSeconds * 2).coerceAtMost(60L)
            connect()
        }
    }

    /** Every 25s: Phoenix heartbeat, plus re-mint + push the access token each tick so a channel
     * that stays open keeps a current token. A null or failing accessToken() is skipped. */
    private fun startHeartbeat(ws: WebSocket) {
        // Cancel any loop left from an earlier socket so reconnects don't stack heartbeat loops.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive && !stopped) {
                delay(25_000)
                // ref starts at 1 and the join frame hard-codes "1", so pre-incrementing makes
                // heartbeats and token pushes start at 2 and never reuse the join ref.
                ws.send(heartbeatMessage(++ref))
                runCatching { tokens.accessToken() }.getOrNull()?.let { fresh ->
                    ws.send(accessTokenMessage(++ref, fresh))
                }
            }
        }
    }

    companion object {
        /**
         * Longer than one 25s heartbeat tick, so a channel counts as healthy only after surviving
         * at least one heartbeat.
         */
        private const val HEARTBEAT_HEALTHY_MS = 30_000L

        /** https:// → wss://, http:// → ws://; the anon key goes in the apikey query parameter. */
        fun socketUrl(base: String, anonKey: String): String {
            val wss = base.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
            return "$wss/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        }

        /**
         * Phoenix join frame: topic realtime:dictionary, ref 1 / join_ref 1, broadcast self=false,
         * presence key="", and a postgres_changes list of six "*" changes scoped to user_id=eq.<uid>.
         */
        fun joinMessage(userId: String, accessToken: String): String {
            val msg = JSONObject()
            msg.put("topic", "realtime:dictionary")
            msg.put("event", "phx_join")
            msg.put("ref", "1")
            msg.put("join_ref", "1")
            val payload = JSONObject()
            payload.put("access_token", accessToken)
            val cfg = JSONObject()
                .put("broadcast", JSONObject().put("self", false))
                .put("presence", JSONObject().put("key", ""))
            val changes = JSONArray().apply {
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "dictionary_entries").put("filter", "user_id=eq.$userId"))
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "slate_notes").put("filter", "user_id=eq.$userId"))
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "dictation_history").put("filter", "user_id=eq.$userId"))
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "dictation_clips").put("filter", "user_id=eq.$userId"))
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "slate_collections").put("filter", "user_id=eq.$userId"))
                put(JSONObject().put("event", "*").put("schema", "public").put("table", "slate_note_meta").put("filter", "user_id=eq.$userId"))
            }
            cfg.put("postgres_changes", changes)
            payload.put("config", cfg)
            msg.put("payload", payload)
            return msg.toString()
        }

        /** Phoenix heartbeat frame. */
        fun heartbeatMessage(ref: Int): String {
            val msg = JSONObject()
            msg.put("topic", "phoenix")
            msg.put("event", "heartbeat")
            msg.put("payload", JSONObject())
            msg.put("ref", ref.toString())
            return msg.toString()
        }

        /** Mid-session token refresh — pushes a freshly-minted JWT onto the already-joined channel
         * so it stays authorized. */
        fun accessTokenMessage(ref: Int, accessToken: String): String {
            val msg = JSONObject()
            msg.put("topic", "realtime:dictionary")
            msg.put("event", "access_token")
            msg.put("payload", JSONObject().put("access_token", accessToken))
            msg.put("ref", ref.toString())
            return msg.toString()
        }

        fun isPostgresChange(text: String): Boolean =
            runCatching { JSONObject(text).optString("event") == "postgres_changes" }.getOrDefault(false)

        /**
         * True if this frame is a real failure that should force a reconnect: phx_error/phx_close
         * events, or a phx_reply/system frame whose payload status is "error". Other replies
         * (such as the "ok" ack of an access_token push) are ignored.
         */
        fun isErrorFrame(text: String): Boolean {
            // Text that isn't a JSON object is not treated as an error.
            val event = runCatching { JSONObject(text).optString("event") }.getOrNull() ?: return false
            return when (event) {
                "phx_error", "phx_close" -> true
                "phx_reply", "system" -> {
                    val payload = runCatching { JSONObject(text).optJSONObject("payload") }.getOrNull()
                    payload?.optString("status") == "error"
                }
                else -> false
            }
        }

        /** Decode the `sub` (user id) from a JWT payload without verifying — a best-effort read of
         * our own token to scope the channel filter. */
        fun jwtSub(jwt: String): String? {
            val parts = jwt.split(".")
            // A string with fewer than two dot-separated segments has no payload to read.
            if (parts.size < 2) return null
            // JWT segments are base64url without padding. Map to the standard alphabet and pad to
            // a multiple of 4, so a 10-char segment gains "==" and becomes 12 chars.
            var payload = parts[1].replace('-', '+').replace('_', '/')
            while (payload.length % 4 != 0) payload += "="
            // Bad base64, a non-JSON payload, or a missing or empty "sub" all yield null rather
            // than throwing.
            return runCatching {
                String(java.util.Base64.getDecoder().decode(payload), Charsets.UTF_8)
                    .let(::JSONObject).optString("sub").ifEmpty { null }
            }.getOrNull()
        }
    }
}

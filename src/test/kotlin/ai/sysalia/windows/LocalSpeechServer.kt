package ai.sysalia.windows

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telrivio.core.BackendProvider
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The speech and cleanup functions on 127.0.0.1. `transcribe` answers one word per second of the
 * audio it receives (read from the WAV or FLAC header) with the operation id echoed, acknowledges
 * operations with their id echoed, and knows no earlier operations, or refuses with 402
 * `quota_exceeded` once [weeklyLimitReached] is set; `enhance` streams the raw transcript back
 * capitalised and closed with a full stop.
 */
class LocalSpeechServer(port: Int = 0) : AutoCloseable {
    val transcriptions = AtomicInteger()
    val acknowledgements = AtomicInteger()
    @Volatile var weeklyLimitReached = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Password sign-in for the `--cli` run: any password, one fixed user.
        server.createContext("/auth/v1/token") { ex ->
            val email = JSONObject(String(ex.requestBody.readBytes())).optString("email")
            reply(ex, 200, JSONObject().put("access_token", "access-test").put("refresh_token", "refresh-test")
                .put("expires_in", 3600).put("user", JSONObject().put("id", "cli-user").put("email", email)).toString())
        }
        server.createContext("/functions/v1/transcribe") { ex ->
            when {
                ex.requestMethod == "GET" -> reply(ex, 404, "{}")
                ex.requestHeaders.getFirst("X-Operation-Action") != null -> {
                    acknowledgements.incrementAndGet()
                    ex.requestHeaders.getFirst("X-Operation-Id")?.let { ex.responseHeaders.add("X-Operation-Id", it) }
                    ex.sendResponseHeaders(204, -1); ex.close()
                }
                weeklyLimitReached -> reply(ex, 402, JSONObject().put("error", "quota_exceeded")
                    .put("used", 2000).put("limit", 2000).put("resets_at", "2026-12-21").toString())
                else -> {
                    val seconds = secondsOf(ex.requestBody.readBytes()).coerceAtLeast(1)
                    transcriptions.incrementAndGet()
                    ex.requestHeaders.getFirst("X-Operation-Id")?.let { ex.responseHeaders.add("X-Operation-Id", it) }
                    val text = WORDS.take(seconds).joinToString(" ")
                    reply(ex, 200, JSONObject().put("text", text).toString())
                }
            }
        }
        server.createContext("/functions/v1/enhance") { ex ->
            val raw = JSONObject(String(ex.requestBody.readBytes())).getString("rawTranscript").trim()
            val cleaned = raw.replaceFirstChar { it.uppercase() }.trimEnd('.') + "."
            val delta = JSONObject().put("choices", listOf(mapOf("delta" to mapOf("content" to cleaned))))
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            reply(ex, 200, "data: $delta\n\ndata: [DONE]\n\n")
        }
        server.start()
    }

    fun backend() = BackendProvider(
        SupabaseConfig(url, "anon"),
        object : TokenProvider { override suspend fun accessToken() = "access-test" },
        OkHttpClient(),
    )

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Whole seconds of audio in a multipart body holding a 16-bit mono WAV or a FLAC stream. */
    private fun secondsOf(body: ByteArray): Int {
        val text = String(body, Charsets.ISO_8859_1)
        val flac = text.indexOf("fLaC")
        if (flac >= 0) {
            // STREAMINFO: a 20-bit rate, then a 36-bit total sample count, 10 bytes in.
            val info = ByteBuffer.wrap(body, flac + 8 + 10, 8).long
            return ((info and 0xFFFFFFFFFL) / (info ushr 44)).toInt()
        }
        val data = text.indexOf("data") + 4
        return ByteBuffer.wrap(body, data, 4).order(ByteOrder.LITTLE_ENDIAN).int / 2 / 16_000
    }

    private companion object {
        val WORDS = listOf("hello", "world", "again", "today", "later")
    }
}

/*
 * Drives JvmSonioxStreamTransport over WindowsOkHttpSonioxChannel against a MiniWebSocketServer
 * script and records what reaches its callbacks in a Seen holder. The script plays the service
 * side: it reads the client's first text message, sends JSON result frames and then sleeps so the
 * connection stays open while the test waits on one future. The first case checks the config
 * message and that the token frames and the finished frame arrive in order. The second sends an
 * error frame and expects STREAM_ERROR on a fallback callback with no frames received.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.ASRRoute
import com.telrivio.core.ASRRouteSnapshot
import com.telrivio.core.JvmSonioxStreamTransport
import com.telrivio.core.SonioxConfig
import com.telrivio.core.SonioxFailure
import com.telrivio.core.SonioxPCMRing
import com.telrivio.core.SonioxResultFrame
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SonioxTransportTest {

    private val snapshot = ASRRouteSnapshot(ASRRoute.SONIOX_REALTIME, 1, "ref-1", null, 300.0)

    /**
     * Futures complete once from callback threads; the thread-safe frames list collects every
     * received frame.
     */
    private class Seen {
        val config = CompletableFuture<String>()
        val frames = CopyOnWriteArrayList<SonioxResultFrame>()
        val finished = CompletableFuture<SonioxResultFrame>()
        val fallback = CompletableFuture<SonioxFailure>()
    }

    /** Runs the program's transport over its own OkHttp channel against [script]. */
    private fun run(script: (MiniWebSocketServer.Session) -> Unit, seen: Seen, until: CompletableFuture<*>) {
        // All four fallback callbacks complete the same future, so the test sees a failure
        // whichever fallback route the transport picks.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        MiniWebSocketServer(script).use { server ->
            val callbacks = JvmSonioxStreamTransport.Callbacks(
                frameReceived = { seen.frames += it },
                streamFinished = { frame -> frame?.let(seen.finished::complete); null },
                resolveCompletion = {},
                claimGroqFallback = { seen.fallback.complete(it) },
                retryClaimFallback = { failure, _ -> seen.fallback.complete(failure) },
                deferClaimToRecovery = { seen.fallback.complete(it) },
                beginGroqFallback = { seen.fallback.complete(it) },
                sealChunkPlan = {},
                deliverResult = {},
            )
            val transport = JvmSonioxStreamTransport(
                scope,
                WindowsOkHttpSonioxChannel(OkHttpClient(), server.url),
                SonioxPCMRing(),
                SonioxConfig(languageHints = listOf("en")),
                "temp-key",
                callbacks,
            )
            // admit opens the stream; the test then blocks until the chosen future completes, and
            // a timeout after 10 s fails it.
            runBlocking { transport.admit(snapshot) }
            until.get(10, TimeUnit.SECONDS)
        }
        scope.cancel()
    }

    @Test
    fun `token frames and the finished frame reach the callbacks in order`() {
        val seen = Seen()
        // The client's first text message is taken as its config, with the key and language hints
        // checked below.
        run({ session ->
            seen.config.complete(session.readText())
            session.sendText("""{"tokens":[{"text":"Hello","is_final":true,"start_ms":0,"end_ms":400}]}""")
            session.sendText("""{"tokens":[{"text":" world","is_final":true,"language":"en"}],"final_audio_proc_ms":900}""")
            session.sendText("""{"tokens":[],"finished":true}""")
            // The sleep keeps the socket open, so the test's wait is not cut short by the server
            // closing.
            Thread.sleep(2_000)
        }, seen, seen.finished)
        val config = JSONObject(seen.config.get(1, TimeUnit.SECONDS))
        assertEquals("temp-key", config.getString("api_key"))
        assertEquals("en", config.getJSONArray("language_hints").getString(0))
        assertEquals(listOf("Hello", " world"), seen.frames.flatMap { f -> f.tokens.map { it.text } })
        // The 900 comes from the second message's final_audio_proc_ms.
        assertEquals(900, seen.frames.last().finalAudioProcMs)
        assertTrue(seen.finished.get().finished)
    }

    @Test
    fun `an error frame fails the stream toward the fallback`() {
        val seen = Seen()
        run({ session ->
            session.readText()
            // An error frame sent before any tokens.
            session.sendText("""{"error_code":503,"error_message":"overloaded"}""")
            Thread.sleep(2_000)
        }, seen, seen.fallback)
        // The failure arrives on a fallback callback, and no result frame was delivered.
        assertEquals(SonioxFailure.STREAM_ERROR, seen.fallback.get())
        assertTrue(seen.frames.isEmpty())
    }
}

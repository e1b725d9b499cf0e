/*
 * Checks the text cleanup side of DictationPipeline. One test drives a full cleanup through a
 * local HTTP server that streams server-sent events, and checks the request that was sent and the
 * result that came back. Another test drives preview cleanup through a fake enhancer, covering
 * joined content, a rate limit, blank input and the short-input shortcut. A last test checks how
 * chunk transcripts are joined.
 */
package com.telrivio.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DictationPipelineCleanupTest {
    /**
     * Both cleanup tests pass text in directly, so any call to this transcriber fails the test.
     */
    private val noTranscriber = object : TranscriptionProvider {
        override suspend fun transcribe(audioWav: ByteArray, options: TranscriptionOptions): Transcription =
            error("not used")
    }

    @Test
    fun `cleanup streams from the enhance function into the completed result`() {
        // Written on the server's handler thread and read only after the pipeline has finished.
        var body = JSONObject()
        var accept: String? = null
        // Port 0 lets the system pick a free port, which is then read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/functions/v1/enhance") { exchange ->
            body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            accept = exchange.requestHeaders.getFirst("Accept")
            // Two content deltas, then usage on the last chunk, then the DONE marker.
            val sse = "data: {\"choices\":[{\"delta\":{\"content\":\"Send the report\"}}]}\n\n" +
                "data: {\"choices\":[{\"delta\":{\"content\":\" today.\"}}],\"usage\":{\"prompt_tokens\":7," +
                "\"completion_tokens\":3,\"completion_tokens_details\":{\"reasoning_tokens\":0}}}\n\ndata: [DONE]\n\n"
            exchange.responseHeaders.add("X-Cleanup-Effort", "low")
            // A length of 0 sends the body chunked, so it streams without a known size.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(sse.toByteArray()) }
        }
        server.start()
        try {
            val backend = BackendProvider(
                SupabaseConfig("http://127.0.0.1:${server.address.port}", "anon"),
                object : TokenProvider { override suspend fun accessToken(): String = "token" },
                OkHttpClient(),
            )
            // runPretranscribed skips transcription and goes straight to cleanup, collecting every
            // event it emits.
            val events = runBlocking {
                DictationPipeline(noTranscriber, backend)
                    .runPretranscribed("send the report today", DictionarySnapshot(UserDictionary()), takeId = "t1")
                    .toList()
            }
            val result = (events.last() as PipelineEvent.Completed).result
            // The two streamed pieces are joined in order: "Send the report" plus " today.".
            assertEquals("Send the report today.", result.cleanedText)
            assertTrue(result.usedLLM)
            // Prompt 7, completion 3 and reasoning 0 come from the usage on the final chunk.
            assertEquals(EnhancementUsage(7, 3, 0), result.usage)
            // The response header value is carried into cleanupMeta.
            assertEquals("low", result.cleanupMeta?.effort)
            assertEquals("text/event-stream", accept)
            assertEquals("send the report today", body.getString("rawTranscript"))
            assertEquals(FormattingMode.POLISHED.raw, body.getString("mode"))
        } finally {
            // Stopped in finally, so the server is closed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `preview cleanup joins content, maps 429 and skips trivial English`() = runBlocking {
        // The fake enhancer asserts that every request it gets is marked as a preview, and replays
        // the given flow.
        fun pipeline(events: Flow<EnhancementEvent>) = DictationPipeline(noTranscriber, object : EnhancementProvider {
            override fun enhance(request: EnhancementRequest): Flow<EnhancementEvent> {
                assertTrue(request.preview)
                return events
            }
        })
        val dictionary = UserDictionary()
        suspend fun DictationPipeline.preview(raw: String) =
            previewCleanup(raw, dictionary, FormattingMode.POLISHED, null, "en", null, "t1")

        val streamed = flow {
            emit(EnhancementEvent.Content("Call me "))
            emit(EnhancementEvent.Content("tomorrow morning."))
            emit(EnhancementEvent.Done(EnhancementUsage(1, 1, 0)))
        }
        // Content pieces are concatenated, and Done adds no text.
        assertEquals(PreviewCleanupResult.Cleaned("Call me tomorrow morning."), pipeline(streamed).preview("call me tomorrow morning"))
        // This flow throws an HTTP 429 error as soon as it is collected.
        val limited = flow<EnhancementEvent> { throw DictateException.Http(429, "") }
        assertEquals(PreviewCleanupResult.RateLimited, pipeline(limited).preview("call me tomorrow morning"))
        // Blank input gives Unavailable even with an enhancer that would succeed.
        assertEquals(PreviewCleanupResult.Unavailable, pipeline(streamed).preview("  "))
        // Three words or fewer with no hints never reach the enhancer.
        assertEquals(PreviewCleanupResult.Cleaned(TextHygiene.apply("ok thanks")), pipeline(limited).preview("ok thanks"))
    }

    @Test
    fun `chunk transcripts join at their overlap even when a chunk opens with punctuation`() {
        // The leading "..." on the second chunk is ignored, and the shared "you later" is merged
        // once.
        assertEquals("see you later then", ChunkTranscriptAssembler.join(listOf("see you later", "... you later then")))
    }
}

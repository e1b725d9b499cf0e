package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groq backend: Whisper transcription + GPT-OSS 120b cleanup. The API key is
 * constructor-injected.
 */
class GroqClient(
    private val apiKey: String,
    private val config: Config = Config(),
    private val baseClient: OkHttpClient = OkHttpClient(),
) : TranscriptionProvider, EnhancementProvider {

    /**
     * The key is read once, when the client is built; later changes in the store are not seen.
     */
    constructor(secretStore: SecretStore, config: Config = Config()) :
        this(secretStore.groqApiKey(), config)

    /** Tunable endpoints + timeouts. */
    data class Config(
        val baseUrl: String = "https://api.groq.com/openai/v1",
        val userAgent: String = "Dictate/0.1 (Android)",
        val transcriptionTimeoutMillis: Long = 15_000,
        val enhancementTimeoutMillis: Long = 30_000,
    )

    override suspend fun transcribe(audioWav: ByteArray, options: TranscriptionOptions): Transcription =
        withContext(Dispatchers.IO) {
            // A random boundary keeps the delimiter from appearing inside the audio bytes in
            // practice.
            val boundary = "dictate-${UUID.randomUUID()}"
            val fields = buildList {
                add("model" to "whisper-large-v3")
                add("response_format" to "verbose_json")
                add("temperature" to options.temperature.toString())
                options.language?.let { add("language" to it) }
                // An empty prompt is left out, so an empty string and null are treated alike.
                options.prompt?.takeIf { it.isNotEmpty() }?.let { add("prompt" to it) }
            }
            val body = MultipartBuilder.build(
                boundary = boundary,
                fields = fields,
                arrayFields = listOf("timestamp_granularities[]" to listOf("segment")),
                file = MultipartBuilder.FilePart("file", "audio.wav", "audio/wav", audioWav),
            )
            val request = Request.Builder()
                .url(endpoint("audio/transcriptions"))
                .post(body.toRequestBody("multipart/form-data; boundary=$boundary".toMediaType()))
                .header("Authorization", "Bearer $apiKey")
                .header("User-Agent", config.userAgent)
                .build()
            // The derived client shares the base client's pool. callTimeout limits the whole call,
            // upload included, and not just the gaps between reads.
            val call = baseClient.newBuilder()
                .callTimeout(config.transcriptionTimeoutMillis, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
            val response = try {
                call.execute()
            } catch (e: InterruptedIOException) { // includes SocketTimeoutException (a subclass)
                throw DictateException.Timeout
            } catch (e: IOException) {
                throw DictateException.Network(e.message ?: "network error")
            }
            response.use { resp ->
                val bytes = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw DictateException.Http(resp.code, bytes)
                parseTranscription(bytes)
            }
        }

    override fun enhance(request: EnhancementRequest): Flow<EnhancementEvent> = flow {
        val payload = JSONObject().apply {
            put("model", "openai/gpt-oss-120b")
            put("reasoning_effort", "low")
            put("stream", true)
            put("temperature", 0)
            put("messages", JSONArray().apply {
                put(JSONObject().put("role", "system")
                    .put("content", request.systemOverride
                        ?: CleanupPrompt.system(request.mode)))
                put(JSONObject().put("role", "user")
                    .put("content", request.userOverride
                        ?: CleanupPrompt.userMessage(request.rawTranscript, request.hints)))
            })
        }
        val httpRequest = Request.Builder()
            .url(endpoint("chat/completions"))
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", config.userAgent)
            .header("Accept", "text/event-stream")
            .build()
        // Cancellable streaming read: readTimeout bounds stalls; a coroutine cancel
        // breaks the read loop at the next ensureActive() check.
        val client = baseClient.newBuilder()
            .readTimeout(config.enhancementTimeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        val response = try {
            client.newCall(httpRequest).execute()
        } catch (e: InterruptedIOException) { // includes SocketTimeoutException (a subclass)
            throw DictateException.Timeout
        } catch (e: IOException) {
            throw DictateException.Network(e.message ?: "network error")
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                // Error bodies are cut to 2000 characters before they go into the exception.
                val body = resp.body?.string()?.take(2000).orEmpty()
                throw DictateException.Http(resp.code, body)
            }
            val source = resp.body?.source() ?: throw DictateException.Network("no response body")
            val parser = SseParser()
            while (true) {
                // Checked before each blocking read. A read that is already blocked ends only when
                // data arrives or readTimeout fires.
                currentCoroutineContext().ensureActive()
                val line = source.readUtf8Line() ?: break
                // readUtf8Line strips the line terminator, so it is added back; the parser needs
                // it to find the blank line that ends each SSE event.
                for (event in parser.consume((line + "\n").toByteArray())) emit(event)
            }
            // Reached only when the stream ends normally. A timeout, a network error or a cancel
            // skips it, so a partly buffered event is never emitted.
            for (event in parser.finish()) emit(event) // final flush on clean EOF only
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Trimming stops a double slash: a baseUrl ending in "/v1/" plus "chat/completions" gives
     * ".../v1/chat/completions".
     */
    private fun endpoint(path: String): String =
        "${config.baseUrl.trimEnd('/')}/$path"

    companion object {
        fun parseTranscription(body: String): Transcription {
            // Any parse failure becomes a Decoding error, so callers never see JSONException.
            val json = runCatching { JSONObject(body) }.getOrElse {
                throw DictateException.Decoding("transcription response was not JSON")
            }
            val words = buildList {
                val arr = json.optJSONArray("words")
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val word = (o.opt("word") as? String) ?: continue
                    // Words with no string text, or without both start and end, are dropped and
                    // not set to zero.
                    if (o.has("start") && o.has("end")) add(
                        TranscribedWord(word, o.optDouble("start", 0.0), o.optDouble("end", 0.0)),
                    )
                }
            }
            val segments = buildList {
                val arr = json.optJSONArray("segments")
                if (arr != null) for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val text = (o.opt("text") as? String) ?: continue
                    add(
                        TranscriptSegment(
                            text = text,
                            avgLogprob = o.optDouble("avg_logprob", 0.0).let { if (it.isNaN()) 0.0 else it },
                            noSpeechProb = o.optDouble("no_speech_prob", 0.0).let { if (it.isNaN()) 0.0 else it },
                            compressionRatio = o.optDouble("compression_ratio", 1.0).let { if (it.isNaN()) 1.0 else it },
                            start = if (o.has("start")) o.optDouble("start").let { if (it.isNaN()) null else it } else null,
                            end = if (o.has("end")) o.optDouble("end").let { if (it.isNaN()) null else it } else null,
                        ),
                    )
                }
            }
            // Missing fields give an empty text and language and a zero duration, so the result is
            // never null.
            return Transcription(
                text = json.optString("text", "").trim(),
                words = words,
                segments = segments,
                language = json.optString("language", ""),
                duration = json.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
            )
        }
    }
}

/*
 * Talks to the backend's function endpoints over OkHttp for the signed-in user: audio
 * transcription and take-operation control, text enhancement, session control for the streaming
 * engine, opening checks, term proposals and connection warm-ups. Nearly every request is built by
 * functionRequest, which adds the apikey, bearer token, user agent and optional consent header;
 * token reads and refreshes go through the shared TokenProvider. The session-control calls share
 * one path: each computes a nanosecond deadline, and postSonioxJson spends it on the token read,
 * up to two POSTs and one refresh, returning null instead of throwing. Enhancement flows run once
 * on one host, race two hedged legs, or fall back from the edge host when a failure happened
 * before any event. Blocking calls run on Dispatchers.IO, and the cancellable ones cancel the
 * OkHttp call when their coroutine is cancelled. The companion keeps process-wide
 * learning-contract state, reachable only through synchronized members.
 */
package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmStatic
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Backend-mediated transcription, enhancement and Soniox session control using the
 * user's access token.
 */
class BackendProvider(
    internal val config: SupabaseConfig, internal val tokens: TokenProvider, internal val baseClient: OkHttpClient,
) : TranscriptionProvider, EnhancementProvider, SonioxControlBackend {

    /**
     * Shared media type for every JSON body sent from this class, built once rather than per
     * request.
     */
    internal val jsonMedia = "application/json".toMediaType()

    /** Resolves the `x-ai-consent` header value. Unset (or returning null) → no header is sent. */
    @Volatile
    var aiConsentHeaderValue: (() -> String?)? = null

    /**
     * Sends the acknowledge action for the identity's own take, so the echoed operation id is
     * checked and a 204 reply must carry it; unlike deleteTake, the take id is not validated here.
     */
    suspend fun acknowledgeOperation(identity: AsrRequestIdentity) =
        operationAction("acknowledge", identity.takeId, identity)

    suspend fun deleteTake(takeId: String) {
        // Rejects a non-UUID id with IllegalArgumentException before any token read or network
        // call; no identity is passed, so no operation headers are sent and no echo is checked.
        require(runCatching { UUID.fromString(takeId) }.isSuccess) { "takeId must be a UUID" }
        operationAction("delete-take", takeId, null)
    }

    /**
     * Requests admission of a take within a 5 s budget; a transport failure or a spent budget
     * becomes Malformed instead of an exception, and every completed exchange, whatever its
     * status, goes to SonioxWire with its Retry-After value and the current wall-clock time.
     */
    override suspend fun sonioxAdmission(
        takeId: String,
        platform: String,
        appBuild: Int,
        languageHints: List<String>,
    ): SonioxWire.AdmissionParse {
        val deadline = sonioxDeadline(5.0)
        val body = JSONObject().apply {
            put("take_id", takeId)
            put("platform", platform)
            put("app_build", appBuild)
            // The hints list is always written as a JSON array, so an empty list still sends the
            // key with an empty array.
            put("language_hints", org.json.JSONArray(languageHints))
        }
        val wire = postSonioxJson("transcription-session", body, deadline)
            ?: return SonioxWire.AdmissionParse.Malformed
        return SonioxWire.parseAdmissionResponse(
            wire.status, wire.retryAfter, wire.body, System.currentTimeMillis(),
        )
    }

    /** Claims the fallback for a take; a transport failure resolves as malformed. */
    override suspend fun sonioxClaimFallback(
        takeId: String,
        reason: String,
        providerErrorType: SonioxProviderErrorType?,
    ): SonioxWire.StateResolve {
        // Ten-second budget shared by the token read, both attempts and any refresh.
        val deadline = sonioxDeadline(10.0)
        val body = JSONObject().apply {
            put("action", "claim_fallback")
            put("take_id", takeId)
            put("reason", reason)
            // The error type is sent by its wire value and left out entirely when null.
            providerErrorType?.let { put("provider_error_type", it.wire) }
        }
        val wire = postSonioxJson("transcription-session", body, deadline)
            ?: return SonioxWire.StateResolve.Malformed
        return SonioxWire.parseClaimFallbackResponse(wire.status, wire.body)
    }

    /** `transcription-complete` echo POST; the caller's [timeoutSeconds] is clamped to 0.5–15 s. */
    override suspend fun sonioxTranscriptionComplete(
        takeId: String,
        rawText: String,
        durationMs: Int?,
        localDay: String?,
        contextClassification: String?,
        timeoutSeconds: Double,
    ): SonioxWire.CompletionEcho {
        // Example: a caller asking for 30 s gets 15 s and one asking for 0.1 s gets 0.5 s; the
        // clamp applies before the deadline is computed.
        val deadline = sonioxDeadline(timeoutSeconds.coerceIn(0.5, 15.0))
        val body = JSONObject().apply {
            put("take_id", takeId)
            put("raw_text", rawText)
            // Optional fields are left out of the body when null rather than sent as JSON null.
            durationMs?.let { put("duration_ms", it) }
            localDay?.let { put("local_day", it) }
            contextClassification?.let { put("context_classification", it) }
        }
        // Posts to a different function than the session actions, but through the same deadline
        // and single-refresh path.
        val wire = postSonioxJson("transcription-complete", body, deadline)
            ?: return SonioxWire.CompletionEcho(SonioxWire.StateResolve.Malformed)
        return SonioxWire.parseCompletionEcho(wire.status, wire.body)
    }

    /** `cancel_release` for a take. */
    override suspend fun sonioxCancelRelease(takeId: String): SonioxWire.StateResolve {
        val deadline = sonioxDeadline(10.0)
        val body = JSONObject().apply {
            put("action", "cancel_release")
            put("take_id", takeId)
        }
        val wire = postSonioxJson("transcription-session", body, deadline)
            ?: return SonioxWire.StateResolve.Malformed
        // Read with the claim-fallback parser, so cancel_release answers are interpreted in the
        // same response shape.
        return SonioxWire.parseClaimFallbackResponse(wire.status, wire.body)
    }

    /** `cancel_release` with `close_confirmed=true`; response shape shared with cancel_release. */
    override suspend fun sonioxConfirmCancelClose(takeId: String): SonioxWire.StateResolve {
        // Shortest budget among the session calls, three seconds.
        val deadline = sonioxDeadline(3.0)
        val body = JSONObject().apply {
            put("action", "cancel_release")
            put("take_id", takeId)
            // This flag and the shorter budget are the only differences from sonioxCancelRelease.
            put("close_confirmed", true)
        }
        val wire = postSonioxJson("transcription-session", body, deadline)
            ?: return SonioxWire.StateResolve.Malformed
        return SonioxWire.parseClaimFallbackResponse(wire.status, wire.body)
    }

    /** Routing hint request; `null` when the exchange did not complete. */
    override suspend fun sonioxRoutingHint(platform: String, appBuild: Int): SonioxHintResponse? {
        val deadline = sonioxDeadline(10.0)
        val body = JSONObject().apply {
            put("action", "hint")
            put("platform", platform)
            put("app_build", appBuild)
        }
        // There is no Malformed value here, so an unfinished exchange returns null, and any
        // completed status, error or not, is passed through raw.
        val wire = postSonioxJson("transcription-session", body, deadline) ?: return null
        return SonioxHintResponse(wire.status, wire.body)
    }

    /**
     * Authenticated POST with one 401-refresh retry, returning the raw status + Retry-After + body;
     * `null` = transport failure or an exhausted deadline. One deadline bounds the whole exchange:
     * token read, both attempts and the refresh.
     */
    private suspend fun postSonioxJson(
        name: String, body: JSONObject, deadlineNanos: Long,
    ): SonioxHttpResponse? {
        // A body that cannot be serialized ends the exchange as null before any token is read.
        val payload = runCatching { body.toString().toByteArray(Charsets.UTF_8) }.getOrNull()
            ?: return null
        // The token read counts against the same deadline; if it does not finish in time, the
        // whole exchange is null.
        var token = awaitSonioxWithin(deadlineNanos) { tokens.accessToken() } ?: return null
        // Allows exactly one refresh: a second 401 after refreshing is returned to the caller as
        // an ordinary response.
        var refreshed = false
        while (true) {
            val wire = awaitSonioxWithin(deadlineNanos) {
                // Re-measured on each attempt, so the second attempt gets only what the first
                // attempt and the refresh left; under 500 ms left means no attempt.
                val remainingMs = sonioxRemainingMillis(deadlineNanos) ?: return@awaitSonioxWithin null
                // The serialized bytes are reused across both attempts; only the bearer token
                // changes.
                val request = functionRequest(name, token).post(payload.toRequestBody(jsonMedia)).build()
                try {
                    // A per-attempt client copy carries the remaining budget as its call timeout,
                    // so OkHttp bounds the blocking call itself, since the outer wait only stops
                    // waiting.
                    baseClient.newBuilder()
                        .callTimeout(remainingMs, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request)
                        .execute()
                        .use { response ->
                            SonioxHttpResponse(
                                response.code,
                                response.header("Retry-After"),
                                response.body?.string().orEmpty(),
                            )
                        }
                } catch (e: IOException) {
                    // Any IOException, a call timeout included, turns this attempt into null,
                    // which ends the whole exchange as null.
                    null
                }
            } ?: return null
            // Any non-401 status, or a 401 after the one refresh, is final; for example 401, then
            // refresh, then 401 returns that second 401.
            if (wire.status != 401 || refreshed) return wire
            // The refresh receives the rejected token; a null here, meaning the budget ran out,
            // abandons the exchange.
            token = awaitSonioxWithin(deadlineNanos) { tokens.refreshAfterUnauthorized(token) }
                ?: return null
            refreshed = true
        }
    }

    /**
     * Example: 5.0 gives now plus 5,000,000,000 ns; a negative input counts as 0, which leaves a
     * deadline that every later check finds already spent.
     */
    private fun sonioxDeadline(seconds: Double): Long =
        System.nanoTime() + (seconds.coerceAtLeast(0.0) * 1_000_000_000L).toLong()

    /** Remaining budget in ms with the 500 ms floor; `null` = no usable window remains. */
    private fun sonioxRemainingMillis(deadlineNanos: Long): Long? {
        // Uses the monotonic nanoTime clock, so wall-clock changes neither stretch nor shrink the
        // budget.
        val remaining = deadlineNanos - System.nanoTime()
        // Example: 400 ms left returns null, so no attempt starts with less than the 500 ms
        // minimum.
        if (remaining < SONIOX_MIN_REQUEST_MILLIS * 1_000_000L) return null
        // Whole milliseconds, rounded down: 1,234,567,890 ns remaining gives 1234.
        return (remaining / 1_000_000L).coerceAtLeast(SONIOX_MIN_REQUEST_MILLIS)
    }

    /** Runs [block] detached on IO and waits for it only until the deadline; `null` = out of time or failed. */
    private suspend fun <T> awaitSonioxWithin(deadlineNanos: Long, block: suspend () -> T): T? {
        // The budget is measured once, before the block starts.
        val remainingMs = sonioxRemainingMillis(deadlineNanos) ?: return null
        // The block runs in its own scope with a SupervisorJob, not as a child of the caller, so
        // the timeout below or the caller's cancellation stops only the waiting while the block
        // runs on to its end.
        val detachedSonioxCall = CoroutineScope(
            SupervisorJob() + Dispatchers.IO,
        ).async { runCatching { block() }.getOrNull() }
        // A timeout yields null, and a block that itself returns null looks the same to callers.
        return withTimeoutOrNull(remainingMs) { detachedSonioxCall.await() }
    }

    /** Durable chunk operations with unknown whole-take fate. The handler is authoritative. */
    suspend fun discoverTakeOperations(takeId: String): DurableTakeOperationDiscovery {
        // Runs the blocking GET on IO; failures from the token read or the call propagate as
        // thrown, and a 401 gets no refresh here but falls to the else branch.
        return withContext(Dispatchers.IO) {
            val token = tokens.accessToken()
            // The take is named by header on a GET to the transcribe function; the request is
            // built inline rather than through functionRequest, so no consent header is added.
            val response = baseClient.newCall(
                Request.Builder()
                    .url("${config.url}/functions/v1/transcribe")
                    .get()
                    .header("apikey", config.anonKey)
                    .header("Authorization", "Bearer $token")
                    .header("X-Take-Id", takeId)
                    .header("User-Agent", "Dictate/0.1")
                    .build(),
            ).execute(); response.use { http ->
                val body = http.body?.string().orEmpty()
                // The status picks the result: 404 means nothing durable is known, 409 a conflict,
                // 200 a listing, and any other status throws Http with the body and Retry-After.
                when (http.code) {
                    404 -> DurableTakeOperationDiscovery.None
                    409 -> {
                        // Uses the JSON error field when the body parses and the raw body for
                        // non-JSON text; a JSON body without that field gives an empty reason.
                        val reason = runCatching { JSONObject(body).optString("error") }.getOrNull() ?: body
                        DurableTakeOperationDiscovery.Conflict(reason)
                    }
                    200 -> {
                        // A 200 with a non-JSON body throws JSONException from here.
                        val json = JSONObject(body)
                        // Operations are collected in a fixed order, send, then postProcessing,
                        // then archived chunks in array order; entries that are absent or that
                        // toDurableOperation maps to null are skipped.
                        val operations = buildList {
                            json.optJSONObject("send")?.toDurableOperation(DurableASRAttemptSubject.Send)?.let { add(it) }
                            json.optJSONObject("postProcessing")?.toDurableOperation(DurableASRAttemptSubject.PostProcessing)?.let { add(it) }
                            json.optJSONArray("chunks")?.let { archived ->
                                for (index in 0 until archived.length()) {
                                    // Array elements that are not objects are skipped rather than
                                    // failing the listing.
                                    archived.optJSONObject(index)
                                        ?.toDurableOperation(DurableASRAttemptSubject.Chunk)
                                        ?.let { add(it) }
                                }
                            }
                        }
                        // A missing sealedChunkIndexes array becomes an empty one, so Known always
                        // receives an array.
                        DurableTakeOperationDiscovery.Known(json.optJSONArray("sealedChunkIndexes") ?: JSONArray(), operations)
                    }
                    else -> throw DictateException.Http(http.code, body, http.header("Retry-After"))
                }
            }
        }
    }

    /**
     * Performs a take operation as an empty-body POST to the transcribe function, with the action
     * named in a header, and retries once after a 401 with a refreshed token; only 204 counts as
     * success.
     */
    private suspend fun operationAction(action: String, takeId: String, identity: AsrRequestIdentity?) {
        withContext(Dispatchers.IO) {
            var token = tokens.accessToken()
            var refreshed = false
            while (true) {
                // The request is rebuilt on every pass so the refreshed token is the one sent.
                val builder = functionRequest("transcribe", token).post(ByteArray(0).toRequestBody())
                    .header("X-Operation-Action", action).header("X-Take-Id", takeId)
                // Operation headers are sent only when an identity is given.
                identity?.let {
                    builder
                        .header("X-Operation-Id", it.operationId)
                        .header("X-Input-Digest", it.inputDigest)
                        .header("X-Operation-Kind", it.operationKind)
                }
                val request = builder.build()
                // Passing true selects the cancellable path, so coroutine cancellation cancels the
                // call and transport errors map to Timeout or Network.
                val response = executeTranscriptionCall(
                    baseClient,
                    request,
                    true,
                )
                // Status and headers are read before the body is consumed and the response closed
                // by use.
                val code = response.code
                val retryAfter = response.header("Retry-After")
                val responseOperationId = response.header("X-Operation-Id")
                val bodyText = response.use { it.body?.string().orEmpty() }
                // The echo is checked before the status: a mismatched id throws ProtocolConflict
                // even on an error status, and a missing one fails only on 204.
                identity?.let { requireOperationEcho(it, responseOperationId, code == 204) }
                if (code == 204) return@withContext
                // Example: 401, then refresh, then 401 throws Http with that second status, while
                // a 500 throws at once without a refresh.
                if (code != 401 || refreshed) throw DictateException.Http(code, bodyText, retryAfter)
                token = tokens.refreshAfterUnauthorized(token.orEmpty()); refreshed = true
            }
        }
    }

    // ────────────── Transcription ──────────────

    override suspend fun transcribe(
        audioWav: ByteArray,
        options: TranscriptionOptions,
    ): Transcription {
        // Both fields must be set together or not at all; a mismatch throws
        // IllegalArgumentException before any work, and takeContext alone then decides durability
        // below.
        require((options.takeContext == null) == (options.operationKind == null)) {
            "takeContext and operationKind must either both be present or both be absent"
        }
        return withContext(Dispatchers.IO) { transcribeOnIo(options, audioWav) }
    }

    /**
     * Uploads [audioWav] (or a persisted durable replay of it) to the backend's `transcribe` function
     * and parses the transcription. A take-bound request that gets a 401 is retried once after a
     * forced token refresh.
     */
    private suspend fun transcribeOnIo(options: TranscriptionOptions, audioWav: ByteArray): Transcription {
        val boundary = "dictate-${UUID.randomUUID()}"
        val takeContext = options.takeContext
        val operationKind = options.operationKind
        val durableReplay = options.durableReplayRequest
        // A replay must belong to this take, operation kind, local day and engine; any mismatch
        // throws IllegalArgumentException before the upload.
        if (durableReplay != null) {
            require(takeContext != null && operationKind != null)
            require(durableReplay.identity.takeId == takeContext.takeId)
            require(durableReplay.identity.operationKind == operationKind)
            require(durableReplay.metadata.localDay == takeContext.localDay)
            require(durableReplay.metadata.engine == options.engine.raw)
            // Rebuilding the identity from the persisted bytes and metadata confirms the stored
            // recipe still produces the same take, operation and input digest before anything is
            // re-uploaded.
            val reconstructed = AsrIdentityV1.create(
                take = takeContext,
                operationKind = durableReplay.identity.operationKind,
                audioUpload = durableReplay.uploadBytes,
                contentType = durableReplay.metadata.contentType,
                engine = durableReplay.metadata.engine,
                language = durableReplay.metadata.language,
                prompt = durableReplay.metadata.prompt,
                temperature = durableReplay.metadata.temperature,
                durationMs = durableReplay.metadata.durationMs,
            )
            require(reconstructed == durableReplay.identity) {
                "persisted ASR replay recipe does not match its immutable identity"
            }
        }
        val upload = durableReplay?.let {
            // Content types other than FLAC or WAV are uploaded as audio.bin.
            val filename = when (it.metadata.contentType) {
                "audio/flac" -> "audio.flac"
                "audio/wav", "audio/x-wav" -> "audio.wav"
                else -> "audio.bin"
            }
            BackendProvider.Companion.Upload(
                data = it.uploadBytes,
                filename = filename,
                contentType = it.metadata.contentType,
                durationMs = it.metadata.durationMs,
            )
        } ?: BackendProvider.transcriptionUpload(audioWav, options.engine)
        val durableMetadata = durableReplay?.metadata ?: takeContext?.let {
            DurableAsrRequestMetadata(
                contentType = upload.contentType,
                engine = options.engine.raw,
                language = options.language,
                prompt = options.prompt,
                temperature = options.temperature,
                durationMs = upload.durationMs,
                localDay = it.localDay,
                chunkRange = options.durableChunkRange,
                promptTerms = options.durablePromptTerms,
            )
        }
        // With durable metadata, language and prompt come only from it, even when null, so the
        // wire fields match the values hashed into the identity.
        val wireLanguage = if (durableMetadata != null) durableMetadata.language else options.language
        val wirePrompt = if (durableMetadata != null) durableMetadata.prompt else options.prompt
        val fields = buildList {
            add("provider" to (durableMetadata?.engine ?: options.engine.raw))
            if (wireLanguage != null) add("language" to wireLanguage)
            // An empty prompt is omitted, like a null one.
            if (!wirePrompt.isNullOrEmpty()) add("prompt" to wirePrompt)
            // The current local day is used only without durable metadata, that is, without a take
            // context.
            add("local_day" to (durableMetadata?.localDay ?: BackendProvider.currentLocalDay()))
            add("duration_ms" to (durableMetadata?.durationMs ?: upload.durationMs).toString())
            if (durableMetadata != null) {
                add("prompt_terms" to JSONArray(durableMetadata.promptTerms).toString())
            }
        }
        // An identity exists only when both take context and operation kind are set;
        // durableMetadata is then never null, because takeContext alone makes it non-null.
        val operationIdentity = durableReplay?.identity
            ?: takeContext?.let { context ->
                operationKind?.let { kind ->
                    val metadata = requireNotNull(durableMetadata)
                    AsrIdentityV1.create(
                        take = context,
                        operationKind = kind,
                        audioUpload = upload.data,
                        contentType = metadata.contentType,
                        engine = metadata.engine,
                        language = metadata.language,
                        prompt = metadata.prompt,
                        temperature = metadata.temperature,
                        durationMs = metadata.durationMs,
                    )
                }
            }
        // An expected identity that differs, including one where no identity could be built,
        // aborts before any request is sent.
        options.durableExpectedIdentity?.let { expected ->
            if (operationIdentity != expected) {
                throw DictateException.ProtocolConflict(
                    "reconstructed ASR request changed across the durable crash boundary",
                )
            }
        }
        // The prepared request is checkpointed before the network call. runCatching keeps
        // checkpoint failures from stopping the upload.
        operationIdentity?.let { identity ->
            runCatching {
                options.durableCheckpointSink?.enqueuePreparedRequest(
                    PreparedDurableAsrRequest(
                        identity = identity,
                        metadata = requireNotNull(durableMetadata),
                        uploadBytes = upload.data,
                    ),
                )
            }
        }
        val unmeteredBody = MultipartBuilder.build(
            boundary = boundary,
            fields = fields,
            file = MultipartBuilder.FilePart("file", upload.filename, upload.contentType, upload.data),
        ).toRequestBody("multipart/form-data; boundary=$boundary".toMediaType())
        val chunkSequence = operationKind?.let { chunkSequence(it) }
        // Delegates to the multipart body while a timing trace is active.
        val body = options.timingTrace?.let {
            object : RequestBody() {
                override fun contentType() = unmeteredBody.contentType()
                override fun contentLength() = unmeteredBody.contentLength()
                override fun writeTo(sink: BufferedSink) = unmeteredBody.writeTo(sink)
            }
        } ?: unmeteredBody
        // The timeout scales with the size of audioWav, also when a replay uploads other bytes.
        val client = baseClient.newBuilder()
            .callTimeout(BackendProvider.transcriptionTimeoutSeconds(audioWav.size), TimeUnit.SECONDS)
            .build()

        var unauthorizedRetry = false
        var token = tokens.accessToken()
        while (true) {
            // Each attempt rebuilds the request with the current token but reuses the same body,
            // boundary and identity headers.
            val request = functionRequest("transcribe", token).post(body).apply {
                if (operationIdentity != null) {
                    header("X-Take-Id", operationIdentity.takeId)
                    header("X-Operation-Id", operationIdentity.operationId)
                    header("X-Input-Digest", operationIdentity.inputDigest)
                    header("X-Operation-Kind", operationIdentity.operationKind)
                }
            }.build()
            options.timingTrace?.mark(TakeTimingTrace.Stage.ASR_UPLOAD_EXECUTE)
            chunkSequence?.let { options.timingTrace?.markChunk(it, TakeTimingTrace.ChunkStage.UPLOAD_EXECUTE) }
            val response = executeTranscriptionCall(client, request, options.takeContext != null)
            val status = response.code
            // Headers are read before use() closes the response; a missing body becomes an empty
            // array.
            val retryAfter = response.header("Retry-After")
            val echoedOperationId = response.header("X-Operation-Id")
            val responseBytes = response.use { it.body?.bytes() ?: ByteArray(0) }
            val text = responseBytes.toString(Charsets.UTF_8)
            // The echo check runs on failures too, before the status decides between success,
            // retry or error.
            operationIdentity?.let {
                requireOperationEcho(it, echoedOperationId, response.isSuccessful)
            }
            when {
                response.isSuccessful -> {
                    // Parsing happens before any checkpoint, so a body that fails to parse is
                    // never recorded as received. The raw response is queued before the parsed
                    // result.
                    val parsed = GroqClient.parseTranscription(text)
                    operationIdentity?.let {
                        runCatching {
                            options.durableCheckpointSink?.enqueueReceivedResponse(
                                ReceivedDurableAsrResponse(it, responseBytes),
                            )
                        }
                        runCatching {
                            options.durableCheckpointSink?.enqueueParsedResult(
                                ParsedDurableAsrResult(it, DurableTranscriptionResultCodec.encode(parsed)),
                            )
                        }
                    }
                    chunkSequence?.let { options.timingTrace?.markChunk(it, TakeTimingTrace.ChunkStage.RESPONSE_RECEIVED) }
                    return parsed
                }
                // Only take-bound requests get one retry, with a token refreshed from the rejected
                // one. A second 401 falls through to the error branch.
                options.takeContext != null && status == 401 && !unauthorizedRetry -> {
                    unauthorizedRetry = true
                    token = tokens.refreshAfterUnauthorized(token.orEmpty())
                }
                else -> {
                    // This is false whenever there is no identity, so only take-bound operations
                    // can record a rejection.
                    val authoritativeUnavailable = operationIdentity?.let {
                        isAuthoritativeResultGone(
                            identity = it,
                            code = status,
                            body = text,
                            echoedOperationId = echoedOperationId,
                        )
                    } == true
                    operationIdentity?.let {
                        if (authoritativeUnavailable) {
                            runCatching {
                                options.durableCheckpointSink?.enqueueRejectedResponse(
                                    RejectedDurableAsrResponse(it, status, text, retryAfter),
                                )
                            }
                        }
                    }
                    // A quota error takes precedence over the generic HTTP error; a rejection has
                    // already been queued by then.
                    DictateException.quotaExceeded(status, text)?.let { throw it }
                    throw DictateException.Http(
                        status = status,
                        body = text,
                        retryAfter = retryAfter,
                        operationKind = if (authoritativeUnavailable) operationIdentity?.operationKind else null,
                    )
                }
            }
        }
    }

    /** Without durability the call runs one-shot with its transport errors mapped; durable calls
     *  go through [executeDurableTranscriptionCall]. */
    private suspend fun executeTranscriptionCall(
        client: OkHttpClient,
        request: Request,
        durabilityEnabled: Boolean,
    ): Response = if (!durabilityEnabled) {
        // Runs the call on the current thread; InterruptedIOException, which covers OkHttp's call
        // timeout, is tested before IOException because it is a subclass, otherwise timeouts would
        // surface as Network.
        runCatching { client.newCall(request).execute() }
            .getOrElse { error ->
                throw when (error) {
                    is InterruptedIOException -> DictateException.Timeout
                    is IOException -> DictateException.Network(error.message ?: "network error")
                    else -> error
                }
            }
    } else {
        executeDurableTranscriptionCall(client, request)
    }

    /** Executes the blocking OkHttp call on IO; cancellation tears down the running call. */
    private suspend fun executeDurableTranscriptionCall(
        client: OkHttpClient,
        request: Request,
    ): Response = coroutineScope {
        // The Call is created outside async so the cancellation handler below can reach it.
        val call = client.newCall(request)
        // runCatching keeps a failure as a value, so the async child completes normally instead of
        // failing the scope, and the mapping below sees the raw exception.
        val execution = async(Dispatchers.IO) { runCatching { call.execute() } }
        val outcome = try {
            execution.await()
        } catch (ce: CancellationException) {
            // Cancelling the OkHttp call unblocks execute on the IO thread; without it,
            // coroutineScope would wait for the blocking call to end before the cancellation could
            // complete.
            call.cancel()
            throw ce
        }
        // Same mapping as the one-shot path, except that TLS failures (also IOExceptions) go
        // through mapSslFailure first: timeouts, then other I/O errors, with anything else
        // rethrown unchanged.
        outcome.getOrElse { error ->
            throw when (error) {
                is SSLException -> mapSslFailure(error)
                is InterruptedIOException -> DictateException.Timeout
                is IOException -> DictateException.Network(error.message ?: "network error")
                else -> error
            }
        }
    }

    /** Sequence number of a `chunk/<n>/…` operation kind; null for non-chunk kinds. */
    private fun chunkSequence(kind: String): Int? {
        // Example: chunk/3/send gives 3, chunk/7 with no second slash gives null, and send gives
        // null.
        if (!kind.startsWith("chunk/")) return null
        val suffix = kind.indexOf('/', startIndex = "chunk/".length)
        // Covers both a missing second slash, where indexOf returns -1, and an empty number as in
        // chunk//x.
        if (suffix <= "chunk/".length) return null
        // Non-numeric, overflowing or negative values such as chunk/-1/x give null.
        return kind.substring("chunk/".length, suffix).toIntOrNull()?.takeIf { it >= 0 }
    }

    /** A conflicting echoed operation id is always rejected; a missing one only when [requirePresent]. */
    private fun requireOperationEcho(
        identity: AsrRequestIdentity,
        echoedOperationId: String?,
        requirePresent: Boolean,
    ) {
        // A present but different id always fails, whatever the status.
        if (echoedOperationId != null && echoedOperationId != identity.operationId) {
            throw DictateException.ProtocolConflict("response operation id mismatch")
        }
        // Absence is tolerated unless the caller requires the echo, as operationAction does for
        // 204.
        if (requirePresent && echoedOperationId == null) {
            throw DictateException.ProtocolConflict("response operation id missing")
        }
    }

    /**
     * A 410 is an authoritative "result expired" only when both the echoed header and the body
     * name this exact operation.
     */
    private fun isAuthoritativeResultGone(
        identity: AsrRequestIdentity,
        code: Int,
        body: String,
        echoedOperationId: String?,
    ): Boolean {
        // A null or different echoed header rules out an authoritative 410 without reading the
        // body.
        if (code != 410 || echoedOperationId != identity.operationId) return false
        // The body must be JSON naming both the expired-result error and this operation id; an
        // unparsable body gives false.
        return runCatching {
            val json = JSONObject(body)
            json.optString("error") == "operation_result_expired" &&
                json.optString("operation_id") == identity.operationId
        }.getOrDefault(false)
    }

    /**
     * Classifies a TLS failure by its cause chain: a peer-unverified exception, or a certificate
     * or certificate-path validation error anywhere in the chain, becomes Tls, and anything else
     * becomes Network.
     */
    internal fun mapSslFailure(error: SSLException): DictateException =
        if (
            error is SSLPeerUnverifiedException ||
            generateSequence<Throwable>(error) { it.cause }.any {
                // generateSequence stops at the first null cause, so the walk covers the exception
                // itself and every nested cause.
                it is CertificateException ||
                    it is CertPathValidatorException
            }
        ) {
            DictateException.Tls(error.message ?: "TLS peer validation failed")
        } else {
            DictateException.Network(error.message ?: "TLS transport interrupted")
        }

    // ────────────── Enhancement ──────────────

    override fun enhance(request: EnhancementRequest): Flow<EnhancementEvent> =
        enhance(request, HedgePolicy.shared)

    /**
     * Edge-first cascade: when the request's route starts on the edge host, a failure before any
     * event was produced that crosses hosts (on every terminal leg) switches the route to
     * Supabase and retries there. Otherwise the request runs on its start host directly.
     */
    internal fun enhance(request: EnhancementRequest, hedgePolicy: HedgePolicy): Flow<EnhancementEvent> {
        // Preview requests lose the app context before anything is sent.
        val effectiveRequest = strippedIfPreview(request) // a preview never claims the latency slots
        // Slots are claimed once per logical request, and the same values are reused when the
        // request falls back to the other host.
        val statsReport = if (effectiveRequest.preview) null else LatencyReportSlot.shared.claim()
        val captureReport = if (effectiveRequest.preview) null else {
            // The capture slot is claimed only when the token provider exposes an owner key;
            // otherwise no capture header is sent.
            tokens.reportOwnerKey?.let { LatencyReportSlot.capture.claimFor(it) }
        }
        val ru = effectiveRequest.cleanupRoute
        // No route means the default host, and only a route currently on EDGE enters the cascade.
        val startHost = ru?.current ?: CleanupHost.SUPABASE
        if (ru == null || startHost != CleanupHost.EDGE) {
            return logicalEnhance(effectiveRequest, statsReport, startHost, hedgePolicy, captureReport = captureReport)
        }
        return flow<EnhancementEvent> {
            // Records each leg's terminal failure, so the fallback can require that every leg
            // failed in a host-crossing way.
            val legs = LegFailureLog()
            // Set on the first emitted event; after that, a failure is rethrown, because events
            // already delivered cannot be replayed on another host.
            var committed = false
            try {
                logicalEnhance(effectiveRequest, statsReport, CleanupHost.EDGE, hedgePolicy, legs, captureReport)
                    .collect { event -> committed = true; emit(event) }
            } catch (cause: Throwable) {
                // Example: the edge leg fails before emitting with a host-crossing error and no
                // leg failed any other way, so the route switches and the request runs again.
                if (!committed && CleanupHostFallback.crossesHost(cause) && legs.everyTerminalFailureCrosses) {
                    currentCoroutineContext().ensureActive() // a cancelled collector never switches hosts
                    ru.fallBackToSupabase()
                    // The retry runs without a failure log, so a failure there is rethrown as it
                    // is; it is hedged on the same terms as the first attempt.
                    emitAll(logicalEnhance(effectiveRequest, statsReport, CleanupHost.SUPABASE, hedgePolicy, captureReport = captureReport))
                } else {
                    throw cause
                }
            }
        }
    }

    /** One host's slice of the cascade, hedged when [shouldHedge] allows. */
    private fun logicalEnhance(
        request: EnhancementRequest,
        statsReport: String?,
        host: CleanupHost,
        hedge: HedgePolicy,
        legs: LegFailureLog? = null,
        captureReport: String? = null,
    ): Flow<EnhancementEvent> {
        // Each invocation creates a fresh leg flow, which lets hedged start two independent legs;
        // when a failure log is given, every leg is observed by it.
        val issueLeg: () -> Flow<EnhancementEvent> = {
            val leg = enhanceOnce(request, statsReport, host, captureReport)
            if (legs != null) legs.observe(leg) else leg
        }
        // Chunked, boundary-repair and preview requests always run as a single leg.
        return if (!shouldHedge(request)) issueLeg() else hedged(issueLeg, hedge)
    }

    /**
     * Issues one enhance call and emits the events of its server-sent stream (see
     * [enhanceOnceBody]) or throws.
     */
    internal fun enhanceOnce(
        request: EnhancementRequest,
        prevLatency: String? = null,
        host: CleanupHost? = null,
        prevCapture: String? = null,
    ): Flow<EnhancementEvent> {
        // `host` pins the issue target; null reads the request's own route.
        return flow {
            // Resolution order: the explicit host, then the request route's current host, then the
            // default host.
            val target = host ?: request.cleanupRoute?.current ?: CleanupHost.SUPABASE
            // The suspend overload reads the access token inside the flow, so each collection
            // fetches a token on IO.
            val builder = functionRequest("enhance")
            if (target == CleanupHost.EDGE) {
                // For the edge host only the URL changes; the apikey, bearer token and consent
                // headers stay as built for the function endpoint.
                builder.url("https://cleanup.example/api/enhance")
            }
            // Latency and capture reports go along as headers only when their slots were claimed.
            prevLatency?.let { builder.header("X-Prev-Latency", it) }
            prevCapture?.let { builder.header("X-Prev-Capture", it) }
            builder.header("Accept", "text/event-stream")
            request.takeId?.let { builder.header("X-Take-Id", it) }
            val payload = request.toJson().toString().toRequestBody(jsonMedia)
            // Preview requests get a short timeout; a callTimeout of 0 leaves other streams bounded
            // only by the read timeout. Redirects are off, so a redirect surfaces as Http.
            val call = baseClient.newBuilder()
                .callTimeout(if (request.preview) PREVIEW_TIMEOUT_MS else 0L, TimeUnit.MILLISECONDS)
                .readTimeout(if (request.preview) PREVIEW_TIMEOUT_MS else 60_000L, TimeUnit.MILLISECONDS)
                .followRedirects(false).followSslRedirects(false)
                .build()
                .newCall(builder.post(payload).build())
            // The blocking execute runs on IO because flowOn below moves the whole flow body
            // there. A non-2xx status throws Http before any event, which leaves the cascade free
            // to treat the failure as uncommitted.
            enhanceOnceBody(request, call, kotlin.jvm.internal.Ref.BooleanRef())
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Hedged issue: starts one leg, and when no leg has produced a first event within the
     * jittered deadline (and the breaker admits it) starts a second. The first leg to emit is
     * adopted; the other is cancelled with [LostHedgeRace].
     */
    internal fun hedged(
        makeLeg: () -> Flow<EnhancementEvent>,
        policy: HedgePolicy,
    ): Flow<EnhancementEvent> = channelFlow {
        // Index of the adopted leg; -1 until some leg emits its first event.
        val adopted = AtomicInteger(-1)
        // Slot 0 holds the primary and slot 1 the hedge, so the winner can cancel whichever other
        // leg exists.
        val legs = arrayOfNulls<Job>(2)
        // Completed by the first adopted event or by the primary ending, whichever comes first;
        // either one ends the wait below early.
        val firstEvent = CompletableDeferred<Unit>()
        // Each leg is a child of the channelFlow scope, so the flow completes only after both legs
        // finish or are cancelled, and a leg failing with a non-cancellation exception fails the
        // whole flow.
        fun startLeg(index: Int): Job = launch {
            makeLeg().collect { event ->
                if (adopted.compareAndSet(-1, index)) {
                    firstEvent.complete(Unit)
                    legs.forEachIndexed { other, job -> if (other != index) job?.cancel(LostHedgeRace()) }
                }
                // Events from a leg that was not adopted are dropped, so the collector sees a
                // single leg's stream.
                if (adopted.get() == index) send(event)
            }
        }
        val primary = startLeg(0)
        legs[0] = primary
        // If the primary finishes or fails without emitting, the wait ends at once, and since the
        // primary is no longer active, no hedge starts.
        primary.invokeOnCompletion { firstEvent.complete(Unit) }
        // Example: with the default policy, the wait lasts between 1200 and 1400 ms.
        withTimeoutOrNull(policy.jitteredDeadlineMs()) { firstEvent.await() }
        // A hedge needs no event yet, a primary still running and the breaker's consent; &&
        // short-circuits, so the breaker is consulted, and charged, only when the first two hold.
        if (adopted.get() == -1 && primary.isActive && policy.admitHedge()) {
            legs[1] = startLeg(1)
        }
    }

    // ─────── Connection prewarm ───────

    /**
     * Best-effort TLS warm-up: an unauthenticated `HEAD` against the transcribe endpoint with a
     * 5 s call timeout. The response body is closed; every failure is swallowed.
     */
    fun prewarmConnection(scope: CoroutineScope) {
        // Runs in the caller's scope, so it is cancelled with that scope; nothing is returned or
        // reported.
        scope.launch(Dispatchers.IO) {
            runCatching {
                // No Authorization header is set, so no token read is needed; only the connection
                // setup is wanted.
                val request = Request.Builder()
                    .url("${config.url}/functions/v1/transcribe")
                    .head()
                    .header("apikey", config.anonKey)
                    .header("User-Agent", "Dictate/0.1")
                    .build()
                // Closing the body releases the response, so OkHttp can return the connection to
                // its pool.
                baseClient.newBuilder()
                    .callTimeout(5, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .execute()
                    .use { it.body?.close() }
            }
        }
    }

    /** Best-effort access-token warm-up; failures are swallowed. */
    fun prewarmAuth(scope: CoroutineScope) {
        // Reads a token once ahead of need; any failure is dropped, and the next real request
        // reads again through functionRequest.
        scope.launch(Dispatchers.IO) {
            runCatching { tokens.accessToken() }
        }
    }

    /**
     * Best-effort warm-up of the edge cleanup host: an authenticated `{"action":"warm"}` POST with
     * a 10 s call timeout and redirects disabled. Failures other than cancellation are swallowed.
     */
    suspend fun warmEdgeCleanupOnce() {
        try {
            // The token read happens inside the try, so a token failure is swallowed along with
            // network failures.
            val request = functionRequest("enhance")
                .url("https://cleanup.example/api/enhance")
                .post("{\"action\":\"warm\"}".toRequestBody(jsonMedia))
                .build()
            // Redirects are disabled, so the warm POST is never replayed to another location.
            val edgeWarmClient = baseClient.newBuilder()
                .callTimeout(10, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false).build()
            val edgeWarmCall = edgeWarmClient.newCall(request)
            coroutineScope {
                // The response is closed at once; only the connection is wanted.
                val execution = async(Dispatchers.IO) { edgeWarmCall.execute().close() }
                try {
                    execution.await()
                } catch (ce: CancellationException) {
                    // Cancels the blocking call, so cancellation does not have to wait out the 10
                    // s timeout.
                    edgeWarmCall.cancel()
                    throw ce
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the catch-all, which would otherwise swallow it and
            // leave the caller's cancellation unfinished.
            throw ce
        } catch (e: Throwable) {
            // best-effort: the real call pays the connect cost
        }
    }

    // ────────────── Opening-check (cleanup host, fail-soft) ──────────────

    /**
     * Posts the clip to the cleanup host's opening-check endpoint with a [PREVIEW_TIMEOUT_MS]
     * budget, authenticated like enhance. A token failure yields [OpeningCheckCall.Stop]; a failed
     * call yields [OpeningCheckCall.NoReading]. Cancellation is rethrown.
     */
    suspend fun openingCheck(
        wav: ByteArray,
        takeId: String,
        endpoint: String = "https://cleanup.example/api/opening-check",
    ): OpeningCheckCall {
        // A token failure stops the check outright instead of counting as a missing reading.
        val token = try {
            tokens.accessToken()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            return OpeningCheckCall.Stop
        }
        // Built with the same headers as enhance, then the URL is replaced by the given endpoint;
        // the take id travels in a header.
        val request = functionRequest("opening-check", token)
            .url(endpoint)
            .post(wav.toRequestBody("audio/wav".toMediaType()))
            .header("X-Take-Id", takeId)
            .build()
        return try {
            // 4 s call timeout with redirects off; the call is created before the scope so the
            // cancellation handler can reach it.
            val call = baseClient.newBuilder()
                .callTimeout(PREVIEW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .followRedirects(false).followSslRedirects(false)
                .build()
                .newCall(request)
            coroutineScope {
                // fromResponse receives every status, so interpreting non-2xx replies is left to
                // it; only exceptions become NoReading.
                val execution = async(Dispatchers.IO) {
                    call.execute().use { response ->
                        OpeningCheckCall.fromResponse(response.code, response.body?.string().orEmpty())
                    }
                }
                try {
                    execution.await()
                } catch (ce: CancellationException) {
                    // Tears down the in-flight call so the caller is not held by the blocking
                    // execute.
                    call.cancel()
                    throw ce
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Timeouts, I/O errors and exceptions thrown by fromResponse all end up here.
            OpeningCheckCall.NoReading
        }
    }

    // ────────────── Term proposals ──────────────

    /** Propose terms, returning just the proposals of [proposeTermsAnswer]. */
    suspend fun proposeTerms(inserted: String, context: String): List<TermProposal> =
        proposeTermsAnswer(inserted, context).proposals

    /**
     * Ask the `term-suggest` function for lexicon entries from [inserted] read in [context],
     * returning the proposals, the batch verdict and the per-candidate verdicts.
     */
    suspend fun proposeTermsAnswer(
        inserted: String,
        context: String,
        candidates: List<String> = emptyList(),
    ): TermProposerAnswer = withContext(Dispatchers.IO) {
        // Runs on IO and lets a token failure throw, unlike the warm-ups.
        val token = tokens.accessToken()
        val body = JSONObject().apply {
            put("inserted", inserted)
            put("context", context)
            // Candidates are sent only when there are some, and the same list later filters the
            // per-candidate verdicts.
            if (candidates.isNotEmpty()) {
                put("candidates", JSONArray(candidates))
            }
        }.toString().toRequestBody(jsonMedia)
        val request = functionRequest("term-suggest", token).post(body).build()
        baseClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-2xx status throws IllegalStateException naming only the status; the body
                // is discarded.
                error("term-suggest failed: ${response.code}")
            }
            // A 2xx body that does not parse yields empty proposals, a null verdict and no
            // candidate verdicts rather than an exception.
            parseAnswer(text, candidates)
        }
    }

    // ────────────── Internal helpers ──────────────

    /** The `learningContract` a response acknowledged; null when absent, empty or unparsable. */
    private fun acknowledgedContract(body: String): String? =
        runCatching { JSONObject(body).optString("learningContract").ifEmpty { null } }.getOrNull()

    /**
     * Overload that reads the current access token first; it suspends and can throw from the token
     * provider.
     */
    private suspend fun functionRequest(name: String): Request.Builder {
        val token = tokens.accessToken()
        return functionRequest(name, token)
    }

    /**
     * Every request goes to the function path under the configured URL unless the caller replaces
     * the URL afterwards, keeping these headers.
     */
    private fun functionRequest(name: String, accessToken: String?): Request.Builder {
        val builder = Request.Builder()
            .url("${config.url}/functions/v1/$name")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", "Dictate/0.1")
        // The consent supplier is invoked on every request build, so a change applies from the
        // next call on; a null result sends no header.
        aiConsentHeaderValue?.invoke()?.let { builder.header("x-ai-consent", it) }
        return builder
    }

    /**
     * Holds stateless helpers plus process-wide learning-contract state; the two volatile fields
     * are read and written only through the synchronized members below, which lock the companion
     * object.
     */
    companion object {
        /**
         * Smallest budget worth starting an attempt with, and the floor used by
         * sonioxRemainingMillis.
         */
        private const val SONIOX_MIN_REQUEST_MILLIS = 500L
        const val DECLARED_LEARNING_CONTRACT = "contextual-versioned-v3"
        const val FALLBACK_LEARNING_CONTRACT = "contextual-versioned-v3"

        @Volatile
        private var negotiatedLearningContractStorage: String? = null

        @Volatile
        private var learningContractGenerationStorage: Int = 0

        /** Cancellation budget of the opening-check call. */
        const val PREVIEW_TIMEOUT_MS = 4000L

        /**
         * The setter writes directly and bypasses the generation check that
         * commitNegotiatedLearningContract applies.
         */
        internal var negotiatedLearningContract: String?
            @Synchronized get() = negotiatedLearningContractStorage
            @Synchronized set(value) {
                negotiatedLearningContractStorage = value
            }

        /** Bumped on every reset, so evidence from before a reset cannot commit. */
        internal val learningContractGeneration: Int
            @Synchronized get() = learningContractGenerationStorage

        /**
         * Commits [contract] only when [generation] is still current and nothing has been committed
         * yet; returns the contract in effect, or null for a stale generation.
         */
        @Synchronized
        internal fun commitNegotiatedLearningContract(contract: String, generation: Int): String? {
            // Example: a reader sees generation 4, a reset bumps it to 5, and its later commit
            // with 4 returns null without writing.
            if (generation != learningContractGenerationStorage) return null
            // The first commit wins: a later commit in the same generation gets back the contract
            // already stored.
            negotiatedLearningContractStorage?.let { return it }
            negotiatedLearningContractStorage = contract
            return contract
        }

        @JvmStatic
        @Synchronized
        fun resetLearningContractNegotiation() {
            negotiatedLearningContractStorage = null
            // Bumping the generation invalidates any commit still holding the old value.
            learningContractGenerationStorage++
        }

        /** Retry with the fallback contract only when something else was declared and the
         *  acknowledged contract differs from it. */
        fun learningContractRetry(declared: String, acknowledged: String?): String? = when {
            // Declaring the fallback itself never triggers a retry, so retries cannot loop.
            declared == FALLBACK_LEARNING_CONTRACT -> null
            // A matching acknowledgement needs no retry; a null or different one returns the
            // fallback.
            acknowledged == declared -> null
            else -> FALLBACK_LEARNING_CONTRACT
        }

        /** Only plain, non-preview requests (no chunk, no boundary repair) are hedged. */
        fun shouldHedge(request: EnhancementRequest): Boolean =
            request.chunk == null && request.boundaryRepair == null && !request.preview

        /**
         * Preview copies drop the app context (the request carries no history or lexicon), and
         * enhance also skips the latency slots for them.
         */
        fun strippedIfPreview(request: EnhancementRequest): EnhancementRequest =
            if (!request.preview) request
            else request.copy(context = null)

        /**
         * Builds the hint JSON with defaults left out: trust is omitted when high, and empty
         * confusions or alternates are omitted, while soundsLike is always written, even when
         * empty.
         */
        fun hintJson(hint: CleanupHint): JSONObject = JSONObject().apply {
            put("canonical", hint.canonical)
            put("soundsLike", JSONArray(hint.soundsLike))
            hint.heardNear?.let { put("heardNear", it) }
            hint.learningPolicy?.let { put("learningPolicy", it) }
            if (hint.trust != HintTrust.high) {
                put("trust", hint.trust.name)
            }
            if (hint.knownConfusions.isNotEmpty()) {
                put("knownConfusions", JSONArray(hint.knownConfusions))
            }
            hint.alternates?.takeIf { it.isNotEmpty() }?.let { put("alternates", JSONArray(it)) }
            hint.nearExact?.let { put("nearExact", it) }
        }

        /** 20 s plus 8 s per MB of upload, capped at 90 s. */
        fun transcriptionTimeoutSeconds(bytes: Int): Long {
            // Negative sizes count as 0; for example, 5,000,000 bytes gives 20 + 40 = 60 s, and
            // 10,000,000 bytes would give 100 s, capped to 90.
            val megabytes = maxOf(0, bytes) / 1e6
            // toLong truncates, so 2,600,000 bytes gives 40 s rather than 40.8.
            return minOf(90.0, 20.0 + megabytes * 8.0).toLong()
        }

        /** Groq uploads are re-encoded as FLAC when that is smaller; everything else ships the WAV. */
        fun transcriptionUpload(audioWav: ByteArray, engine: TranscriptionEngine): Upload {
            // Re-encoding is tried only for this engine; a parse failure, an unsupported sample
            // rate or a larger result all fall through to the WAV.
            if (engine == TranscriptionEngine.GROQ) {
                val parsed = FlacEncoder.parseCanonicalWAV(audioWav)
                if (parsed != null && FlacEncoder.canEncode(parsed.sampleRate)) {
                    val flac = FlacEncoder.encode(parsed.samples, parsed.sampleRate)
                    if (flac.size < audioWav.size) {
                        // Duration comes from the real samples: 48,000 samples at 16,000 Hz gives
                        // 3000 ms.
                        val ms = parsed.samples.size * 1000L / parsed.sampleRate
                        return Upload(flac, "audio.flac", "audio/flac", ms)
                    }
                }
            }
            // On the WAV path, duration is estimated from the byte count under the fixed 16 kHz
            // mono assumption of wavDurationMs.
            return Upload(audioWav, "audio.wav", "audio/wav", wavDurationMs(audioWav.size))
        }

        data class Upload(
            val data: ByteArray,
            val filename: String,
            val contentType: String,
            val durationMs: Long,
        )

        /** Duration of a 16 kHz 16-bit mono WAV with a 44-byte header. */
        fun wavDurationMs(wavBytes: Int): Long {
            /**
             * Example: 32,044 bytes leaves 32,000 PCM bytes, 16,000 samples and 1000 ms; anything
             * at or below 44 bytes gives 0.
             */
            val pcmBytes = (wavBytes - 44).coerceAtLeast(0)
            val samples = pcmBytes / 2
            return samples * 1000L / 16000L
        }

        /**
         * Formats today's date in the system default time zone as year-month-day.
         */
        fun currentLocalDay(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        fun parseAnswer(body: String, sent: List<String> = emptyList()): TermProposerAnswer {
            // The verdict is matched by wire value; a missing, unknown or unparsable verdict
            // becomes null.
            val verdict = runCatching { JSONObject(body).optString("verdict") }.getOrNull()?.let { v ->
                ProposerVerdict.entries.firstOrNull { it.wire == v }
            }
            return TermProposerAnswer(parseProposals(body), verdict, parseCandidateVerdicts(body, sent))
        }

        /**
         * Keep/drop verdicts for the candidates that were sent, keyed case-insensitively.
         * A candidate answered both ways is dropped.
         */
        fun parseCandidateVerdicts(body: String, sent: List<String>): Map<String, Boolean> {
            // Lowercased with Locale.ROOT, so matching does not depend on the device locale.
            val sentKeys = sent.map { it.lowercase(Locale.ROOT) }.toSet()
            // When no candidates were sent, no verdicts are read at all.
            if (sentKeys.isEmpty()) return emptyMap()
            val arr = runCatching { JSONObject(body).optJSONArray("candidates") }.getOrNull()
                ?: return emptyMap()
            val picked = LinkedHashMap<String, Boolean?>()
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // The as? casts skip entries whose term is not a string or whose keep is not a
                // JSON boolean, such as a keep sent as the text true.
                val term = item.opt("term") as? String ?: continue
                val keep = item.opt("keep") as? Boolean ?: continue
                val key = term.lowercase(Locale.ROOT)
                // Verdicts for terms that were not sent are ignored.
                if (key !in sentKeys) continue
                if (!picked.containsKey(key)) {
                    picked[key] = keep
                } else if (picked[key] != keep) {
                    // Example: foo with keep true, then FOO with keep false, marks the key null,
                    // and later entries cannot restore it, because null differs from any Boolean.
                    picked[key] = null
                }
            }
            // Null-marked keys are dropped; keys come back lowercased, in first-seen order.
            return picked.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        }

        fun parseProposals(body: String): List<TermProposal> {
            // A non-JSON body or a missing proposals array gives an empty list.
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
            val arr = json.optJSONArray("proposals") ?: return emptyList()
            val out = ArrayList<TermProposal>()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val correct = p.optString("correct", "")
                // Entries without a correct spelling are dropped; misheard defaults to empty,
                // confidence to 0.5 and an empty learningPolicy to null.
                if (correct.isEmpty()) continue
                out.add(
                    TermProposal(
                        p.optString("misheard", ""),
                        correct,
                        p.optDouble("confidence", 0.5),
                        p.optString("learningPolicy").takeIf { it.isNotEmpty() },
                    ),
                )
            }
            return out
        }
    }

    /** Hedging policy: first-event deadline with jitter, plus a hedge-rate circuit breaker. */
    class HedgePolicy(
        val firstEventDeadlineMs: Long = 1200L,
        /** Jitter added to the hedge delay, in ms (0 disables). */
        val jitterMaxMs: Long = 200L,
        val breakerWindowMs: Long = 60_000L,
        val breakerMaxHedges: Int = 3,
    ) {
        /**
         * Guards recentHedges, since admitHedge can be called from concurrent hedged flows that
         * share one policy.
         */
        private val lock = Any()
        /**
         * Timestamps of admitted hedges, oldest first.
         */
        private val recentHedges = ArrayDeque<Long>()

        /** The hedge delay: [firstEventDeadlineMs] plus uniform jitter in [0, [jitterMaxMs]]. */
        fun jitteredDeadlineMs(): Long =
            firstEventDeadlineMs + if (jitterMaxMs > 0L) Random.nextLong(jitterMaxMs + 1) else 0L

        /** Admits at most [breakerMaxHedges] hedges per [breakerWindowMs]; an admitted hedge is recorded. */
        fun admitHedge(nowMs: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
            // Entries strictly older than the window are evicted.
            while (recentHedges.isNotEmpty() && nowMs - recentHedges.first() > breakerWindowMs) {
                // Example with the defaults: hedges at 0, 10 s and 20 s fill the window and one at
                // 30 s is refused; at 60,001 ms the entry at 0 is evicted and a new hedge is
                // admitted, but at exactly 60,000 ms it is not.
                recentHedges.removeFirst()
            }
            // Refused attempts are not recorded, so only admitted hedges count against the window.
            if (recentHedges.size < breakerMaxHedges) {
                recentHedges.addLast(nowMs)
                true
            } else {
                false
            }
        }

        companion object {
            /**
             * One process-wide breaker, shared by every enhance call that uses the default policy.
             */
            val shared = HedgePolicy()
        }
    }

    /**
     * As a CancellationException, it ends a losing leg quietly instead of failing the channelFlow.
     */
    private class LostHedgeRace : CancellationException("lost hedge race")

    /** A completed Soniox HTTP exchange (any status). */
    private data class SonioxHttpResponse(val status: Int, val retryAfter: String?, val body: String)
}

package com.telrivio.core

import java.io.IOException
import java.io.InterruptedIOException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authenticated calls to the backend's Supabase Edge Functions.
 *
 * Operation actions and Soniox control calls refresh the access token once and retry after a 401.
 */
class BackendProvider(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val baseClient: OkHttpClient = OkHttpClient(),
) : TranscriptionProvider, EnhancementProvider, SonioxControlBackend {
    /**
     * Volatile because requests on IO threads read this provider while other threads may replace
     * it.
     */
    @Volatile
    var aiConsentHeaderValue: (() -> String?)? = null

    private val jsonMedia = "application/json".toMediaType()

    suspend fun acknowledgeOperation(identity: AsrRequestIdentity) =
        operationAction("acknowledge", identity.takeId, identity)

    suspend fun deleteTake(takeId: String) {
        // The take id is sent as a header, so anything that does not parse as a UUID is rejected
        // here with IllegalArgumentException.
        require(runCatching { UUID.fromString(takeId) }.isSuccess) { "takeId must be a UUID" }
        operationAction("delete-take", takeId, null)
    }

    override suspend fun sonioxAdmission(
        takeId: String,
        platform: String,
        appBuild: Int,
        languageHints: List<String>,
    ): SonioxWire.AdmissionParse {
        val deadline = sonioxDeadline(5.0)
        val response = postSonioxJson(
            "transcription-session",
            JSONObject().apply {
                put("take_id", takeId)
                put("platform", platform)
                put("app_build", appBuild)
                put("language_hints", JSONArray(languageHints))
            },
            deadline,
        ) ?: return SonioxWire.AdmissionParse.Malformed
        return SonioxWire.parseAdmissionResponse(
            response.status,
            response.retryAfter,
            response.body,
            System.currentTimeMillis(),
        )
    }

    override suspend fun sonioxClaimFallback(takeId: String, reason: String): SonioxWire.StateResolve {
        val deadline = sonioxDeadline(10.0)
        val response = postSonioxJson(
            "transcription-session",
            JSONObject().apply {
                put("action", "claim_fallback")
                put("take_id", takeId)
                put("reason", reason)
            },
            deadline,
        ) ?: return SonioxWire.StateResolve.Malformed
        return SonioxWire.parseClaimFallbackResponse(response.status, response.body)
    }

    override suspend fun sonioxTranscriptionComplete(
        takeId: String,
        rawText: String,
        durationMs: Int?,
        localDay: String?,
        contextClassification: String?,
        timeoutSeconds: Double,
    ): SonioxWire.CompletionEcho {
        // The caller's timeout is clamped to 0.5–15 s, so out-of-range values still produce a
        // bounded call.
        val deadline = sonioxDeadline(timeoutSeconds.coerceIn(0.5, 15.0))
        val response = postSonioxJson(
            "transcription-complete",
            JSONObject().apply {
                put("take_id", takeId)
                put("raw_text", rawText)
                durationMs?.let { put("duration_ms", it) }
                localDay?.let { put("local_day", it) }
                contextClassification?.let { put("context_classification", it) }
            },
            deadline,
        ) ?: return SonioxWire.CompletionEcho(SonioxWire.StateResolve.Malformed)
        return SonioxWire.parseCompletionEcho(response.status, response.body)
    }

    override suspend fun sonioxCancelRelease(takeId: String): SonioxWire.StateResolve {
        val deadline = sonioxDeadline(10.0)
        val response = postSonioxJson(
            "transcription-session",
            JSONObject().apply {
                put("action", "cancel_release")
                put("take_id", takeId)
            },
            deadline,
        ) ?: return SonioxWire.StateResolve.Malformed
        return SonioxWire.parseClaimFallbackResponse(response.status, response.body)
    }

    override suspend fun sonioxRoutingHint(platform: String, appBuild: Int): SonioxHintResponse? {
        val deadline = sonioxDeadline(10.0)
        val response = postSonioxJson(
            "transcription-session",
            JSONObject().apply {
                put("action", "hint")
                put("platform", platform)
                put("app_build", appBuild)
            },
            deadline,
        ) ?: return null
        // The status and body are passed on unparsed. Null means no response arrived within 10 s.
        return SonioxHintResponse(response.status, response.body)
    }

    private data class SonioxHttpResponse(
        val status: Int,
        val retryAfter: String?,
        val body: String,
    )

    private suspend fun postSonioxJson(
        name: String,
        body: JSONObject,
        deadlineNanos: Long,
    ): SonioxHttpResponse? {
        /**
         * A payload that cannot be serialized yields null, which callers report the same way as a
         * missed deadline.
         */
        val payload = runCatching { body.toString().toByteArray(Charsets.UTF_8) }.getOrNull() ?: return null
        /**
         * The token fetch, the request, the refresh and the retry all draw on one deadline, so a
         * 401 retry only happens if enough of the original budget is left.
         */
        var token: String = awaitSonioxWithin(deadlineNanos) { tokens.accessToken() } ?: return null
        var refreshed = false
        while (true) {
            val response = awaitSonioxWithin(deadlineNanos) {
                // The remaining budget is measured again at send time; if it ran out after the
                // outer check, this throws out through await instead of returning null.
                val timeoutMs = sonioxRemainingMillis(deadlineNanos) ?: error("soniox deadline")
                val request = functionRequest(name, token)
                    .post(payload.toRequestBody("application/json; charset=UTF-8".toMediaType()))
                    .build()
                // The per-call client exists only to set a call timeout equal to the remaining
                // budget. OkHttp's newBuilder shares the base client's connection pool and
                // dispatcher.
                baseClient.newBuilder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .execute()
                    .use { response ->
                        SonioxHttpResponse(
                            status = response.code,
                            retryAfter = response.header("Retry-After"),
                            body = response.body?.string().orEmpty(),
                        )
                    }
            } ?: return null
            // Only one refresh is made, and it is handed the rejected token. A second 401 is
            // returned to the caller as an ordinary response.
            if (response.status == 401 && !refreshed) {
                token = awaitSonioxWithin(deadlineNanos) {
                    tokens.refreshAfterUnauthorized(token)
                } ?: return null
                refreshed = true
                continue
            }
            return response
        }
    }

    /**
     * Negative budgets clamp to zero, so the deadline is already past and every wait on it returns
     * null at once.
     */
    private fun sonioxDeadline(seconds: Double): Long =
        System.nanoTime() + (seconds.coerceAtLeast(0.0) * 1_000_000_000.0).toLong()

    private fun sonioxRemainingMillis(deadlineNanos: Long): Long? {
        val remaining = deadlineNanos - System.nanoTime()
        // A budget under 500 ms is treated as spent, so every request gets at least 500 ms of call
        // timeout. With a 5.0 s deadline and 4.6 s already used, 400 ms remain and this returns
        // null.
        if (remaining < SONIOX_MIN_REQUEST_MILLIS * 1_000_000L) return null
        return (remaining / 1_000_000L).coerceAtLeast(SONIOX_MIN_REQUEST_MILLIS)
    }

    private suspend fun <T> awaitSonioxWithin(
        deadlineNanos: Long,
        operation: suspend () -> T,
    ): T? {
        val remainingMs = sonioxRemainingMillis(deadlineNanos) ?: return null
        // Runs outside the caller's job; only the wait is bounded by the deadline. A failed
        // operation gives null, like running out of time.
        val detached = CoroutineScope(SupervisorJob() + Dispatchers.IO).async { runCatching { operation() }.getOrNull() }
        return withTimeoutOrNull(remainingMs) {
            detached.await()
        }
    }

    suspend fun discoverTakeOperations(takeId: String): DurableTakeOperationDiscovery? =
        withContext(Dispatchers.IO) { discoverTakeOperationsOnIo(takeId) }

    private suspend fun operationAction(action: String, takeId: String, identity: AsrRequestIdentity?) {
        withContext(Dispatchers.IO) {
            var token = tokens.accessToken()
            var authRetried = false
            while (true) {
                val request = functionRequest("transcribe", token)
                    .post(ByteArray(0).toRequestBody(null))
                    .header("X-Operation-Action", action)
                    .header("X-Take-Id", takeId)
                    .apply {
                        identity?.let {
                            header("X-Operation-Id", it.operationId)
                            header("X-Input-Digest", it.inputDigest)
                            header("X-Operation-Kind", it.operationKind)
                        }
                    }
                    .build()
                val response = executeTranscriptionCall(baseClient, request, true)
                // Headers are read before use closes the response while it drains the body.
                val code = response.code
                val retry = response.header("Retry-After")
                val operationId = response.header("X-Operation-Id")
                val body = response.use { it.body?.string().orEmpty() }
                // The echo check runs before the status check, so a mismatched operation id fails
                // as a protocol conflict even on error codes. A missing echo is only fatal on 204.
                identity?.let { requireOperationEcho(it, operationId, code == 204) }
                if (code == 204) return@withContext
                // Only the first 401 triggers a refresh; a second one is thrown as an Http error
                // along with its body.
                if (code == 401 && !authRetried) {
                    token = tokens.refreshAfterUnauthorized(token)
                    authRetried = true
                    continue
                }
                throw DictateException.Http(code, body, retry)
            }
        }
    }

    override suspend fun transcribe(
        audioWav: ByteArray,
        options: TranscriptionOptions,
    ): Transcription {
        // A take context and an operation kind must come together; supplying only one throws
        // IllegalArgumentException.
        require((options.takeContext == null) == (options.operationKind == null)) {
            "takeContext and operationKind must either both be present or both be absent"
        }
        return withContext(Dispatchers.IO) { transcribeOnIo(options, audioWav) }
    }

    internal suspend fun executeTranscriptionCall(
        client: OkHttpClient,
        request: Request,
        durabilityEnabled: Boolean,
    ): Response = if (durabilityEnabled) executeDurableTranscriptionCall(client, request) else try {
        client.newCall(request).execute()
    } catch (_: InterruptedIOException) {
        throw DictateException.Timeout
    } catch (cause: IOException) {
        throw DictateException.Network(cause.message ?: "network error")
    }

    internal suspend fun executeDurableTranscriptionCall(
        client: OkHttpClient,
        request: Request,
    ): Response = coroutineScope { executeDurableCall(client, request) }

    /** Sequence number of a `chunk/<n>/...` operation kind, or null for any other kind. */
    internal fun chunkSequence(kind: String): Int? {
        if (!kind.startsWith("chunk/")) return null
        // The sequence is read between "chunk/" and the next slash. "chunk/3/final" gives 3.
        // "chunk//x", "chunk/3" with no second slash, and "chunk/-1/x" all give null.
        val end = kind.indexOf('/', 6)
        if (end <= 6) return null
        return kind.substring(6, end).toIntOrNull()?.takeIf { it >= 0 }
    }

    internal fun requireOperationEcho(
        identity: AsrRequestIdentity,
        echoedOperationId: String?,
        requirePresent: Boolean,
    ) {
        // An absent echo passes unless requirePresent is set, but a present echo must match
        // exactly.
        if (echoedOperationId != null && echoedOperationId != identity.operationId) {
            throw DictateException.ProtocolConflict("response operation id mismatch")
        }
        if (requirePresent && echoedOperationId == null) {
            throw DictateException.ProtocolConflict("response operation id missing")
        }
    }

    internal fun isAuthoritativeResultGone(
        identity: AsrRequestIdentity,
        code: Int,
        body: String,
        echoedOperationId: String?,
    ): Boolean {
        // A 410 counts as expired only when both the header echo and the JSON body name this
        // identity's operation id. A malformed body gives false.
        if (code != 410 || echoedOperationId != identity.operationId) return false
        return runCatching {
            val json = JSONObject(body)
            json.optString("error") == "operation_result_expired" &&
                json.optString("operation_id") == identity.operationId
        }.getOrDefault(false)
    }

    internal fun mapSslFailure(error: SSLException): DictateException {
        // Peer-unverified errors, and certificate or path errors anywhere in the cause chain, map
        // to Tls. Any other SSL failure, such as a dropped handshake, maps to Network.
        val validationFailure = error is SSLPeerUnverifiedException ||
            generateSequence<Throwable>(error) { it.cause }
                .any { it is CertificateException || it is CertPathValidatorException }
        return if (validationFailure) {
            DictateException.Tls(error.message ?: "TLS peer validation failed")
        } else {
            DictateException.Network(error.message ?: "TLS transport interrupted")
        }
    }

    /**
     * Because this is a CancellationException, a losing leg that is cancelled or throws it ends
     * quietly instead of failing the channelFlow.
     */
    private class LostHedgeRace : CancellationException("lost hedge race")

    /** Only whole-transcript requests are hedged; chunk and boundary-repair requests run a single leg. */
    override fun enhance(request: EnhancementRequest): Flow<EnhancementEvent> =
        if (!shouldHedge(request)) enhanceOnce(request)
        else hedged({ enhanceOnce(request) }, HedgePolicy.shared)

    internal fun enhanceOnce(request: EnhancementRequest): Flow<EnhancementEvent> = flow {
        var token = tokens.accessToken()
        var authRetried = false
        while (true) {
            val start = functionRequest("enhance-stream", token)
                .post(request.toJson().toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("X-Dictate-Protocol", "2")
                .header("X-Transcript-Digest", transcriptDigest(request.transcript))
                .header("X-Enhancement-Contract-Version", EnhancementProtocol.CONTRACT_VERSION)
                .build()
            val response = try {
                baseClient.newCall(start).execute()
            } catch (_: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (cause: IOException) {
                throw DictateException.Network(cause.message ?: "network error")
            }
            // use returns true only for the first 401, so the response is closed before the token
            // is refreshed.
            val unauthorized = response.use {
                if (it.code == 401 && !authRetried) return@use true
                if (it.code == 429) {
                    throw DictateException.AiServiceBusy(RetryAfter.fromHeader(it.header("Retry-After")))
                }
                if (it.code != 200) {
                    throw DictateException.Http(it.code, it.body?.string().orEmpty(), it.header("Retry-After"))
                }
                val source = it.body?.source() ?: throw DictateException.invalidResponse("empty SSE body")
                var data = ""
                try {
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (line.startsWith("data:")) {
                            // Several data lines are joined with no separator. The space after
                            // "data:" is kept here and removed by the trim below.
                            data += line.drop(5)
                            continue
                        }
                        // Any other non-blank line, such as event or comment lines, is ignored. A
                        // blank line dispatches the accumulated event.
                        if (line.isNotEmpty()) continue
                        val json = data.trim()
                        data = ""
                        if (json.isEmpty()) continue
                        // Events that do not decode are skipped instead of ending the stream.
                        when (val event = EnhancementProtocol.decodeStreamEvent(json)) {
                            null -> {}
                            EnhancementEvent.Done -> {
                                emit(event)
                                return@use false
                            }
                            is EnhancementEvent.Failed -> throw DictateException.AiServiceBusy(event.retryAfterSeconds)
                            else -> emit(event)
                        }
                    }
                } catch (_: InterruptedIOException) {
                    throw DictateException.Timeout
                } catch (cause: IOException) {
                    throw DictateException.Network(cause.message ?: "network error")
                }
                // End of stream without Done is treated as a failure, not a short success.
                throw DictateException.invalidResponse("enhancement stream ended before its terminal sentinel")
            }
            if (!unauthorized) return@flow
            token = tokens.refreshAfterUnauthorized(token)
            authRetried = true
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Starts a second leg when the first yields no event within the jittered deadline and the
     * breaker admits a hedge; the first leg to emit wins and the other is cancelled.
     */
    internal fun hedged(
        makeLeg: () -> Flow<EnhancementEvent>,
        policy: HedgePolicy,
    ): Flow<EnhancementEvent> = channelFlow {
        // The winner is set once by compareAndSet, so exactly one leg's events ever reach the
        // channel.
        val winner = AtomicReference<Any?>(null)
        val firstEvent = CompletableDeferred<Unit>()
        val legs = Collections.synchronizedList(mutableListOf<Pair<Any, Job>>())
        fun startLeg() {
            val id = Any()
            val job = launch {
                makeLeg().collect { event ->
                    if (winner.compareAndSet(null, id)) {
                        firstEvent.complete(Unit)
                        // The list is copied under its own lock because iterating a
                        // synchronizedList requires it.
                        synchronized(legs) { legs.filter { it.first !== id } }
                            .forEach { it.second.cancel(LostHedgeRace()) }
                    }
                    // A leg that emits after losing throws here, so its events are never sent.
                    // This also covers a hedge that is not yet in legs when the first leg wins.
                    if (winner.get() !== id) throw LostHedgeRace()
                    send(event)
                }
            }
            // A leg is registered only after it is launched, so the winner's cancel pass can miss
            // it; the check above stops it instead.
            legs += id to job
        }
        startLeg()
        // With the defaults the wait lasts 1200–1400 ms. Any event from the first leg ends the
        // wait early.
        val started = withTimeoutOrNull(policy.jitteredDeadlineMs()) { firstEvent.await() }
        // At most one hedge is started per request. Once admitted, it counts against the breaker
        // whether it wins or not.
        if (started == null && policy.admitHedge()) startLeg()
    }

    /** Opens a connection to the backend ahead of the first request; failures are ignored. */
    fun prewarmConnection(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url("${config.url}/functions/v1/transcribe")
                    .head()
                    .header("apikey", config.anonKey)
                    .header("User-Agent", "Dictate/0.1")
                    .build()
                // This HEAD request sends only the apikey, not a bearer token, and is capped at 5
                // s.
                baseClient.newBuilder()
                    .callTimeout(5, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .execute()
                    .use { it.body?.close() }
            }
        }
    }

    /** Fetches an access token ahead of the first request; failures are ignored. */
    fun prewarmAuth(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            runCatching { tokens.accessToken() }
        }
    }

    suspend fun proposeTerms(inserted: String, final: String): List<TermProposal> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("inserted", inserted)
                put("final", final)
            }
            val request = functionRequest("propose-terms")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            val client = baseClient.newBuilder()
                .callTimeout(30, TimeUnit.SECONDS)
                .build()
            val response = try {
                client.newCall(request).execute()
            } catch (_: InterruptedIOException) {
                throw DictateException.Timeout
            } catch (cause: IOException) {
                throw DictateException.Network(cause.message ?: "network error")
            }
            response.use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw DictateException.Http(resp.code, text)
                }
                parseProposals(text)
            }
        }

    private suspend fun functionRequest(name: String): Request.Builder =
        functionRequest(name, tokens.accessToken())

    private fun functionRequest(name: String, accessToken: String): Request.Builder =
        Request.Builder()
            .url("${config.url}/functions/v1/$name")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer $accessToken")
            .header("User-Agent", "Dictate/0.1")
            .also { builder -> aiConsentHeaderValue?.invoke()?.let { builder.header("x-ai-consent", it) } }

    companion object {
        private const val SONIOX_MIN_REQUEST_MILLIS = 500L

        fun shouldHedge(request: EnhancementRequest): Boolean =
            request.chunk == null && request.boundaryRepair == null

        fun hintJson(hint: CleanupHint): JSONObject = JSONObject().apply {
            put("canonical", hint.canonical)
            put("soundsLike", JSONArray(hint.soundsLike))
            hint.heardNear?.let { put("heardNear", it) }
            // Defaults are left out: trust when high, and knownConfusions and alternates when
            // empty.
            if (hint.trust != HintTrust.high) {
                put("trust", hint.trust.name)
            }
            if (hint.knownConfusions.isNotEmpty()) {
                put("knownConfusions", JSONArray(hint.knownConfusions))
            }
            hint.alternates?.takeIf { it.isNotEmpty() }?.let { put("alternates", JSONArray(it)) }
            hint.nearExact?.let { put("nearExact", it) }
        }

        fun transcriptionTimeoutSeconds(bytes: Int): Long {
            val megabytes = maxOf(0, bytes) / 1_000_000.0
            // Examples: 0 bytes gives 20 s, 1.5 MB gives 32 s, 5 MB gives 60 s, and 9 MB would be
            // 92 s but is capped at 90 s.
            return minOf(90.0, 20.0 + megabytes * 8.0).toLong()
        }

        fun transcriptionUpload(audioWav: ByteArray, engine: TranscriptionEngine): Upload {
            if (engine == TranscriptionEngine.GROQ) {
                val parsed = FlacEncoder.parseCanonicalWAV(audioWav)
                if (parsed != null && FlacEncoder.canEncode(parsed.sampleRate)) {
                    val flac = FlacEncoder.encode(parsed.samples, parsed.sampleRate)
                    // FLAC is used only when it is smaller than the WAV. The duration then comes
                    // from the sample count, so 48,000 samples at 16,000 Hz gives 3000 ms.
                    if (flac.size < audioWav.size) {
                        val ms = parsed.samples.size * 1000L / parsed.sampleRate
                        return Upload(flac, "audio.flac", "audio/flac", ms)
                    }
                }
            }
            return Upload(audioWav, "audio.wav", "audio/wav", wavDurationMs(audioWav.size))
        }

        data class Upload(
            val data: ByteArray,
            val filename: String,
            val contentType: String,
            val durationMs: Long,
        )

        /** Duration of a 44-byte-header WAV holding 16 kHz, 16-bit mono PCM. */
        fun wavDurationMs(wavBytes: Int): Long {
            /**
             * Example: 32,044 bytes leaves 32,000 PCM bytes, which is 16,000 samples or 1000 ms.
             * Inputs of 44 bytes or fewer give 0.
             */
            val pcmBytes = (wavBytes - 44).coerceAtLeast(0)
            val samples = pcmBytes / 2
            return samples * 1000L / 16000L
        }

        fun currentLocalDay(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        fun parseProposals(body: String): List<TermProposal> {
            // An unparsable body or one without "proposals" yields an empty list, never an
            // exception.
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
            val arr = json.optJSONArray("proposals") ?: return emptyList()
            val out = ArrayList<TermProposal>()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val correct = p.optString("correct", "")
                // Entries without "correct" are dropped. A missing "misheard" becomes empty and a
                // missing confidence becomes 0.5.
                if (correct.isEmpty()) continue
                out.add(TermProposal(p.optString("misheard", ""), correct, p.optDouble("confidence", 0.5)))
            }
            return out
        }
    }

    /** Hedge timing plus a breaker allowing at most [breakerMaxHedges] hedges per [breakerWindowMs]. */
    class HedgePolicy(
        val firstEventDeadlineMs: Long = 1200L,
        val jitterMaxMs: Long = 200L,
        val breakerWindowMs: Long = 60_000L,
        val breakerMaxHedges: Int = 3,
    ) {
        private val lock = Any()
        private val recentHedges = ArrayDeque<Long>()

        fun jitteredDeadlineMs(): Long =
            firstEventDeadlineMs + if (jitterMaxMs > 0L) Random.nextLong(jitterMaxMs + 1L) else 0L

        fun admitHedge(nowMs: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
            // Only entries older than the window by strictly more are pruned. With hedges at 0, 10
            // s and 20 s, a fourth is refused at 60,000 ms and admitted at 60,001 ms.
            while (recentHedges.isNotEmpty() && nowMs - recentHedges.first() > breakerWindowMs) {
                recentHedges.removeFirst()
            }
            if (recentHedges.size < breakerMaxHedges) {
                recentHedges.addLast(nowMs)
                true
            } else {
                false
            }
        }

        companion object {
            /**
             * One instance is shared, so the breaker counts hedges from every request that uses
             * it.
             */
            val shared = HedgePolicy()
        }
    }
}

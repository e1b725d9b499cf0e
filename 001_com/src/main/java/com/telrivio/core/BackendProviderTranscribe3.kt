package com.telrivio.core

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

import org.json.JSONArray

/**
 * Uploads [audioWav] (or a persisted durable replay of it) to the backend's `transcribe` function
 * and parses the transcription. A take-bound request that gets a 401 is retried once after a
 * forced token refresh.
 */
private class BackendProviderTranscribe3(
    private val options: TranscriptionOptions,
    private val audioWav: ByteArray,
    private val backend: BackendProvider,
) {
    suspend fun transcribe(): Transcription {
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
                takeContext = takeContext,
                operationKind = durableReplay.identity.operationKind,
                inputBytes = durableReplay.uploadBytes,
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
                        takeContext = context,
                        operationKind = kind,
                        inputBytes = upload.data,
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
        val chunkSequence = operationKind?.let { backend.chunkSequence(it) }
        // Delegates to the multipart body while a timing trace is active.
        val body = options.timingTrace?.let {
            object : RequestBody() {
                override fun contentType() = unmeteredBody.contentType()
                override fun contentLength() = unmeteredBody.contentLength()
                override fun writeTo(sink: BufferedSink) = unmeteredBody.writeTo(sink)
            }
        } ?: unmeteredBody
        // The timeout scales with the size of audioWav, also when a replay uploads other bytes.
        val client = backend.baseClient.newBuilder()
            .callTimeout(BackendProvider.transcriptionTimeoutSeconds(audioWav.size), TimeUnit.SECONDS)
            .build()

        var unauthorizedRetry = false
        var token = backend.tokens.accessToken()
        while (true) {
            // Each attempt rebuilds the request with the current token but reuses the same body,
            // boundary and identity headers.
            val request = backend.functionRequest("transcribe", token).post(body).apply {
                if (operationIdentity != null) {
                    header("X-Take-Id", operationIdentity.takeId)
                    header("X-Operation-Id", operationIdentity.operationId)
                    header("X-Input-Digest", operationIdentity.inputDigest)
                    header("X-Operation-Kind", operationIdentity.operationKind)
                }
            }.build()
            options.timingTrace?.mark(TakeTimingTrace.Stage.ASR_UPLOAD_EXECUTE)
            chunkSequence?.let { options.timingTrace?.markChunk(it, TakeTimingTrace.ChunkStage.UPLOAD_EXECUTE) }
            val response = backend.executeTranscriptionCall(client, request, options.takeContext != null)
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
                backend.requireOperationEcho(it, echoedOperationId, response.isSuccessful)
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
                    token = backend.tokens.refreshAfterUnauthorized(token)
                }
                else -> {
                    // This is false whenever there is no identity, so only take-bound operations
                    // can record a rejection.
                    val authoritativeUnavailable = operationIdentity?.let {
                        backend.isAuthoritativeResultGone(
                            operationIdentity = it,
                            status = status,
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
                        retryAfterSeconds = retryAfter,
                        durableOperationKind = if (authoritativeUnavailable) operationIdentity?.operationKind else null,
                    )
                }
            }
        }
    }
}

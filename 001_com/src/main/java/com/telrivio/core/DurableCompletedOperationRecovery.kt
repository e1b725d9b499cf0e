package com.telrivio.core

import java.security.MessageDigest

/**
 * Rebuilds the durable ASR request (identity, metadata, and encoded audio)
 * from the recovered audio and transcription options.  A discovered
 * `completed` row is accepted only when its identity and full request
 * recipe match this reconstruction.
 */
object DurableCompletedOperationRecovery {

    /**
     * If a persisted request exists it is validated and returned as is, and audioWav is not
     * re-encoded. Otherwise the request is rebuilt from the recovered audio.
     */
    fun reconstructRequest(
        audioWav: ByteArray,
        options: TranscriptionOptions,
        persisted: PreparedDurableAsrRequest? = options.durableReplayRequest
    ): PreparedDurableAsrRequest {
        // A missing takeContext or operationKind fails with IllegalArgumentException.
        val take = requireNotNull(options.takeContext)
        val kind = requireNotNull(options.operationKind)
        if (persisted != null) {
            require(persisted.identity.takeId == take.takeId &&
                persisted.identity.operationKind == kind)
            require(persisted.metadata.localDay == take.localDay &&
                persisted.metadata.engine == options.engine.raw)
            // The identity is recomputed from the stored upload bytes and metadata. Any drift in
            // the stored recipe then surfaces as a mismatch instead of being replayed.
            val regenerated = AsrIdentityV1.create(
                take = take,
                operationKind = kind,
                audioUpload = persisted.uploadBytes,
                contentType = persisted.metadata.contentType,
                engine = persisted.metadata.engine,
                language = persisted.metadata.language,
                prompt = persisted.metadata.prompt,
                temperature = persisted.metadata.temperature,
                durationMs = persisted.metadata.durationMs
            )
            require(regenerated == persisted.identity) {
                "persisted recovery recipe changed identity"
            }
            return persisted
        }
        // Fresh encoding applies only when nothing was persisted.
        val upload = BackendProvider.transcriptionUpload(audioWav, options.engine)
        val metadata = DurableAsrRequestMetadata(
            contentType = upload.contentType,
            engine = options.engine.raw,
            language = options.language,
            prompt = options.prompt,
            temperature = options.temperature,
            durationMs = upload.durationMs,
            localDay = take.localDay,
            chunkRange = options.durableChunkRange,
            promptTerms = options.durablePromptTerms
        )
        val identity = AsrIdentityV1.create(
            take = take,
            operationKind = kind,
            audioUpload = upload.data,
            contentType = metadata.contentType,
            engine = metadata.engine,
            language = metadata.language,
            prompt = metadata.prompt,
            temperature = metadata.temperature,
            durationMs = metadata.durationMs
        )
        return PreparedDurableAsrRequest(
            identity = identity,
            metadata = metadata,
            uploadBytes = upload.data
        )
    }

    fun completed(
        discovery: DurableTakeOperationDiscovery,
        request: PreparedDurableAsrRequest
    ): Pair<Transcription, DiscoveredDurableAsrCompletion>? {
        require(discovery.operations.all { it.identity.takeId == request.identity.takeId }) { "discovery take mismatch" }
        // Only the first operation of the request's kind is considered.
        val discovered = discovery.operations.firstOrNull {
            it.identity.operationKind == request.identity.operationKind
        } ?: return null
        // A same-kind operation whose identity or recipe differs is a conflict, not "not found",
        // so it is never silently skipped.
        if (discovered.identity != request.identity ||
            !recipeMatches(discovered.recipe, request)
        ) {
            throw DictateException.ProtocolConflict(
                "discovered ASR identity or recipe mismatch"
            )
        }
        return when (discovered.state) {
            "completed" -> {
                // A completed row without a stored body is treated as not yet usable.
                val responseJson = discovered.responseBody
                    ?: return null
                val responseBytes = responseJson.toByteArray(Charsets.UTF_8)
                val status = discovered.responseStatus
                val responseHash = discovered.responseSha256
                val contentTypeOk = discovered.responseContentType
                    ?.contains("json", ignoreCase = true) == true
                // The body must have a 2xx status and a JSON content type, and its UTF-8 bytes
                // must hash to the stored lowercase SHA-256 hex.
                if (status == null || status !in 200..299 || !contentTypeOk ||
                    responseHash == null || sha256Hex(responseBytes) != responseHash
                ) {
                    throw DictateException.ProtocolConflict(
                        "discovered completed response failed integrity checks"
                    )
                }
                val transcription = GroqClient.parseTranscription(responseJson)
                transcription to DiscoveredDurableAsrCompletion(
                    request = request,
                    responseBytes = responseBytes,
                    resultBytes = DurableTranscriptionResultCodec.encode(transcription)
                )
            }
            "permanent_failed", "cancelled" -> throw DictateException.ProtocolConflict(
                "discovered ASR operation is terminal: ${discovered.errorCode ?: discovered.state}"
            )
            "retryable", "in_progress" -> null
            else -> throw DictateException.ProtocolConflict(
                "unknown discovered ASR state"
            )
        }
    }

    private fun recipeMatches(
        recipe: DurableDiscoveredAsrRecipe,
        request: PreparedDurableAsrRequest
    ): Boolean {
        val metadata = request.metadata
        return recipe.contentType == metadata.contentType &&
            recipe.engine == metadata.engine &&
            recipe.language == metadata.language &&
            recipe.prompt == metadata.prompt &&
            recipe.promptTerms == metadata.promptTerms &&
            recipe.temperature.toBits() == metadata.temperature.toBits() &&
            recipe.durationMs == metadata.durationMs &&
            recipe.localDay == metadata.localDay &&
            recipe.audioSha256 == sha256Hex(request.uploadBytes)
    }

    /**
     * Gives 64 lowercase hex characters, two per byte.
     */
    private fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

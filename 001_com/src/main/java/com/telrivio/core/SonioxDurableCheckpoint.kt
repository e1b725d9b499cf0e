package com.telrivio.core

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class SonioxDurableCheckpoint(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val route: ASRRoute,
    val routeConfigVersion: Int,
    val sessionReferenceId: String,
    val keyExpiryEpochMs: Long?,
    val maxSessionDuration: Double,
    val contextClassification: String = "context_free",
    val contextFingerprint: String? = null,
    val firstStreamContext: SonioxFirstStreamContext? = null,
    val terminal: SonioxTerminalDisposition,
    val fallbackReason: SonioxFailure?,
    val chunkPlan: DurableChunkPlan,
    val evidence: SonioxCheckpointEvidence?,
    val finalTextSidecar: String?,
    /** First provider terminal error type of the attempt; null when none was reported. */
    val providerErrorType: SonioxProviderErrorType? = null
) {
    /**
     * Null optional fields are omitted rather than written as JSON null, and decode treats an
     * absent key as empty.
     */
    fun encode(): String = JSONObject().apply {
        put("schemaVersion", schemaVersion)
        put("route", route.wire)
        put("routeConfigVersion", routeConfigVersion)
        put("sessionReferenceId", sessionReferenceId)
        // Expiry is written as an ISO-8601 instant and read back with Instant.parse, so epoch
        // milliseconds survive the round trip exactly.
        keyExpiryEpochMs?.let { put("keyExpiry", Instant.ofEpochMilli(it).toString()) }
        // org.json rejects NaN and infinite doubles here with JSONException, and the same holds
        // for confidenceSum and audioDurationSeconds.
        put("maxSessionDuration", maxSessionDuration)
        put("contextClassification", contextClassification)
        contextFingerprint?.let { put("contextFingerprint", it) }
        firstStreamContext?.let { context ->
            put("firstStreamContext", JSONObject().apply {
                put("mode", context.mode.wire)
                put("selectorVersion", context.selectorVersion)
                put("attachedCount", context.attachedCount)
                put("utf8Bytes", context.utf8Bytes)
                put("budgetTruncated", context.budgetTruncated)
                put("fingerprint", context.fingerprint)
            })
        }
        put("terminal", terminal.wire)
        fallbackReason?.let { put("fallbackReason", it.wire) }
        // DurableChunkPlan.encode returns text, so it is parsed back into a JSONObject to nest as
        // an object rather than as an escaped string.
        put("chunkPlan", JSONObject(DurableChunkPlan.encode(chunkPlan)))
        evidence?.let { value ->
            val tokens = JSONArray().apply {
                value.finalTokens.forEach { token ->
                    put(JSONObject().apply {
                        put("text", token.text)
                        token.startMs?.let { put("startMs", it) }
                        token.endMs?.let { put("endMs", it) }
                        token.confidence?.let { put("confidence", it) }
                        put("isFinal", token.isFinal)
                        token.language?.let { put("language", it) }
                    })
                }
            }
            put("evidence", JSONObject().apply {
                put("finalTokens", tokens)
                value.finalAudioProcMs?.let { put("finalAudioProcMs", it) }
                put("audioDurationSeconds", value.audioDurationSeconds)
                put("aggregates", JSONObject().apply {
                    put("finalTokenCount", value.aggregates.finalTokenCount)
                    put("monotonicityViolated", value.aggregates.monotonicityViolated)
                    value.aggregates.minStartMs?.let { put("minStartMs", it) }
                    value.aggregates.maxEndMs?.let { put("maxEndMs", it) }
                    put("confidenceSum", value.aggregates.confidenceSum)
                    put("confidenceCount", value.aggregates.confidenceCount)
                    put("languageTokenCounts", JSONObject(value.aggregates.languageTokenCounts))
                    // lastStartMs is always written, so the Int.MIN_VALUE default in decode only
                    // applies to checkpoints that lack the key.
                    put("lastStartMs", value.aggregates.lastStartMs)
                })
                put("admittedLanguages", JSONArray(value.admittedLanguages))
                value.detectedLanguage?.let { put("detectedLanguage", it) }
            })
        }
        finalTextSidecar?.let { put("finalTextSidecar", it) }
        providerErrorType?.let { put("providerErrorType", it.wire) }
    }.toString()

    companion object {
        const val CURRENT_SCHEMA_VERSION: Int = 1

        fun decode(text: String): SonioxDurableCheckpoint {
            // Text that is not a JSON object throws JSONException before any field is read.
            val root = JSONObject(text)
            // Route is the only field whose absence or unknown wire value fails decoding;
            // getString throws JSONException when the key is missing.
            val route = when (root.getString("route")) {
                ASRRoute.SONIOX_REALTIME.wire -> ASRRoute.SONIOX_REALTIME
                ASRRoute.GROQ_BATCH.wire -> ASRRoute.GROQ_BATCH
                else -> throw IllegalArgumentException("unknown route")
            }
            // Missing fields inside firstStreamContext fall back to 0, false or "" instead of
            // failing the whole checkpoint.
            val contextObject = root.optJSONObject("firstStreamContext")
            val firstContext = contextObject?.let {
                SonioxFirstStreamContext(
                    mode = SonioxFirstStreamContextMode.fromWire(optionalString(it, "mode")),
                    selectorVersion = it.optInt("selectorVersion", 0),
                    attachedCount = it.optInt("attachedCount", 0),
                    utf8Bytes = it.optInt("utf8Bytes", 0),
                    budgetTruncated = it.optBoolean("budgetTruncated", false),
                    fingerprint = it.optString("fingerprint", "")
                )
            }
            val evidenceObject = root.optJSONObject("evidence")
            val evidence = evidenceObject?.let { value ->
                val rawTokens = value.optJSONArray("finalTokens") ?: JSONArray()
                // A missing aggregates object yields zero counts and lastStartMs of Int.MIN_VALUE
                // rather than 0.
                val aggregatesObject = value.optJSONObject("aggregates") ?: JSONObject()
                // Every languageTokenCounts value must convert to an Int, because getInt throws
                // otherwise.
                val countsObject = aggregatesObject.optJSONObject("languageTokenCounts")
                SonioxCheckpointEvidence(
                    finalTokens = (0 until rawTokens.length()).map { index ->
                        val token = rawTokens.getJSONObject(index)
                        SonioxToken(
                            text = token.optString("text", ""),
                            startMs = optionalInt(token, "startMs"),
                            endMs = optionalInt(token, "endMs"),
                            confidence = optionalDouble(token, "confidence"),
                            isFinal = token.optBoolean("isFinal", false),
                            language = optionalString(token, "language")
                        )
                    },
                    finalAudioProcMs = optionalInt(value, "finalAudioProcMs"),
                    audioDurationSeconds = value.optDouble("audioDurationSeconds", 0.0),
                    aggregates = SonioxCheckpointAggregates(
                        finalTokenCount = aggregatesObject.optInt("finalTokenCount", 0),
                        monotonicityViolated = aggregatesObject.optBoolean("monotonicityViolated", false),
                        minStartMs = optionalInt(aggregatesObject, "minStartMs"),
                        maxEndMs = optionalInt(aggregatesObject, "maxEndMs"),
                        confidenceSum = aggregatesObject.optDouble("confidenceSum", 0.0),
                        confidenceCount = aggregatesObject.optInt("confidenceCount", 0),
                        languageTokenCounts = countsObject?.let { counts ->
                            counts.keys().asSequence().associateWith { counts.getInt(it) }
                        } ?: emptyMap(),
                        lastStartMs = aggregatesObject.optInt("lastStartMs", Int.MIN_VALUE)
                    ),
                    admittedLanguages = value.optJSONArray("admittedLanguages")?.let { array ->
                        (0 until array.length()).map { array.getString(it) }
                    } ?: emptyList(),
                    detectedLanguage = optionalString(value, "detectedLanguage")
                )
            }
            // A malformed keyExpiry string throws DateTimeParseException instead of decoding to
            // null.
            val keyExpiry = optionalString(root, "keyExpiry")?.let { Instant.parse(it).toEpochMilli() }
            val fallbackWire = optionalString(root, "fallbackReason")
            // An unrecognised fallbackReason decodes to null rather than throwing, unlike route.
            val fallback = fallbackWire?.let { wire -> SonioxFailure.entries.firstOrNull { it.wire == wire } }
            // A missing chunkPlan becomes an empty plan, and a missing schemaVersion is read as
            // the current version; the stored version is never checked against it.
            return SonioxDurableCheckpoint(
                schemaVersion = root.optInt("schemaVersion", CURRENT_SCHEMA_VERSION),
                route = route,
                routeConfigVersion = root.optInt("routeConfigVersion", 0),
                sessionReferenceId = root.optString("sessionReferenceId", ""),
                keyExpiryEpochMs = keyExpiry,
                maxSessionDuration = root.optDouble("maxSessionDuration", 0.0),
                contextClassification = root.optString("contextClassification", "context_free"),
                contextFingerprint = optionalString(root, "contextFingerprint"),
                firstStreamContext = firstContext,
                terminal = SonioxTerminalDisposition.fromWire(optionalString(root, "terminal")),
                fallbackReason = fallback,
                chunkPlan = root.optJSONObject("chunkPlan")?.let { DurableChunkPlan.decode(it.toString()) }
                    ?: DurableChunkPlan(0, emptyList(), null),
                evidence = evidence,
                finalTextSidecar = optionalString(root, "finalTextSidecar"),
                providerErrorType = SonioxProviderErrorType.classify(optionalString(root, "providerErrorType"))
            )
        }
    }
}

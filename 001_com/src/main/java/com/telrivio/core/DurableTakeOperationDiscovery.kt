package com.telrivio.core

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the server knows of a take's durable operations: nothing (404), a conflict (409), or a
 * listing (200). Only a listing carries operations.
 */
sealed class DurableTakeOperationDiscovery {
    abstract val operations: List<DurableDiscoveredOperation>

    object None : DurableTakeOperationDiscovery() {
        override val operations: List<DurableDiscoveredOperation> get() = emptyList()
    }

    /** [reason] is the JSON error field of the 409 body, or the raw body. */
    data class Conflict(val reason: String) : DurableTakeOperationDiscovery() {
        override val operations: List<DurableDiscoveredOperation> get() = emptyList()
    }

    data class Known(
        val sealedChunkIndexes: JSONArray,
        override val operations: List<DurableDiscoveredOperation>,
    ) : DurableTakeOperationDiscovery()

    companion object {
        /**
         * 16 * 1024 * 1024 = 16,777,216 bytes.
         */
        private const val MAX_RESPONSE_BYTES = 16 * 1024 * 1024
        private val HEX_64 = Regex("[0-9a-f]{64}")
        private val STATES =
            setOf("in_progress", "retryable", "completed", "permanent_failed", "cancelled")

        /**
         * Parses one discovery response; any malformed field, unknown state or mismatch throws
         * instead of returning a partial result.
         */
        fun parse(body: String, expectedTakeId: String): DurableTakeOperationDiscovery {
            val json = JSONObject(body)
            val takeId = json.getString("take_id")
            // A response for another take is rejected so its operations are never attached to this
            // one.
            require(takeId == expectedTakeId) { "operation discovery returned a different take" }
            val array: JSONArray = json.getJSONArray("operations")
            // Caps the entry count before any entry is parsed.
            require(array.length() <= 10000)
            val operations = List(array.length()) { index ->
                operation(array.getJSONObject(index), takeId)
            }
            // Each operation kind may appear at most once per take; a duplicate fails the whole
            // parse.
            require(operations.map { it.identity.operationKind }.distinct().size == operations.size)
            return Known(JSONArray(), operations)
        }

        /** Parses one listed operation of [takeId]; any malformed field throws. */
        internal fun operation(item: JSONObject, takeId: String): DurableDiscoveredOperation = run {
                val kind = item.getString("operation_kind")
                val operationId = item.getString("operation_id")
                val inputDigest = item.getString("input_digest")
                // Ids and digests must be exactly 64 lowercase hex characters; uppercase is
                // rejected.
                require(HEX_64.matches(operationId) && HEX_64.matches(inputDigest))
                val state = item.getString("state")
                require(state in STATES)
                val recipeJson = item.getJSONObject("recipe")
                val termsJson = recipeJson.getJSONArray("prompt_terms")
                val promptTerms = List(termsJson.length()) { termIndex ->
                    termsJson.getString(termIndex)
                }
                DurablePromptTerms.requireValid(promptTerms)
                val audioSha = recipeJson.getString("audio_sha256")
                require(HEX_64.matches(audioSha))
                val responseSha = item.nullableString("response_sha256")
                require(responseSha == null || HEX_64.matches(responseSha))
                val responseBody = item.nullableString("response_body")
                // A stored response is only accepted for completed operations and must match its checksum.
                if (responseBody != null) {
                    val responseBytes = responseBody.toByteArray(Charsets.UTF_8)
                    // The limit counts UTF-8 bytes, not characters; a body with no checksum fails
                    // below, since null never equals a digest.
                    require(state == "completed" && responseBytes.size <= MAX_RESPONSE_BYTES)
                    require(responseSha == sha256Hex(responseBytes)) {
                        "discovered response checksum mismatch"
                    }
                }
                DurableDiscoveredOperation(
                    identity = AsrRequestIdentity(
                        takeId = takeId,
                        operationId = operationId,
                        inputDigest = inputDigest,
                        operationKind = kind,
                    ),
                    state = state,
                    authorizedAt = item.getString("authorized_at"),
                    expiresAt = item.getString("expires_at"),
                    retryAfterSeconds = item.nullableLong("retry_after_seconds"),
                    errorCode = item.nullableString("error_code"),
                    recipe = DurableDiscoveredAsrRecipe(
                        contentType = recipeJson.getString("content_type"),
                        engine = recipeJson.getString("engine"),
                        language = recipeJson.nullableString("language"),
                        prompt = recipeJson.nullableString("prompt"),
                        promptTerms = promptTerms,
                        temperature = recipeJson.getDouble("temperature"),
                        durationMs = recipeJson.getLong("duration_ms"),
                        localDay = recipeJson.getString("local_day"),
                        audioSha256 = audioSha,
                    ),
                    responseStatus = item.nullableInt("response_status"),
                    responseContentType = item.nullableString("response_content_type"),
                    responseBody = responseBody,
                    responseSha256 = responseSha,
                )
            }

        /**
         * A missing key and an explicit JSON null both yield null.
         */
        private fun JSONObject.nullableString(name: String) =
            if (!has(name) || isNull(name)) null else getString(name)

        private fun JSONObject.nullableLong(name: String) =
            if (!has(name) || isNull(name)) null else getLong(name)

        private fun JSONObject.nullableInt(name: String) =
            if (!has(name) || isNull(name)) null else getInt(name)

        private fun sha256Hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}

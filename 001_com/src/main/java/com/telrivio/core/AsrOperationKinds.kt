package com.telrivio.core

import java.security.MessageDigest

object AsrOperationKinds {
    const val PARTIAL_INITIAL = "partial-biased"
    const val PARTIAL_DENSITY_RESCUE = "partial-density-unbiased"
    const val PARTIAL_RESULT_RESCUE = "partial-result-rescue"
    const val UNBIASED_INITIAL = "unbiased"
    const val LANGUAGE_PINNED = "pinned-unbiased"
    const val LANGUAGE_DETECT = "detect"
    const val LANGUAGE_ENGLISH_CONFIRM = "snap-english"
    const val LANGUAGE_PRIMARY = "snap-primary"
    const val BIASED_SECOND = "biased"
    const val SPECULATIVE_RECOVERY = "speculative-recovery"
    const val TAIL_CONFIRM = "tail-confirmation"

    /**
     * Holds only the fixed constants; chunk and manual-retry kinds are built at runtime and are
     * not listed.
     */
    val fixedSemanticKinds = setOf(
        PARTIAL_INITIAL,
        PARTIAL_DENSITY_RESCUE,
        PARTIAL_RESULT_RESCUE,
        UNBIASED_INITIAL,
        LANGUAGE_PINNED,
        LANGUAGE_DETECT,
        LANGUAGE_ENGLISH_CONFIRM,
        LANGUAGE_PRIMARY,
        BIASED_SECOND,
        SPECULATIVE_RECOVERY,
        TAIL_CONFIRM,
    )

    /**
     * Sequence 3 with biased gives "chunk/3/biased".
     */
    fun chunkPrimary(sequence: Int, biased: Boolean): String =
        "chunk/${nonNegative(sequence)}/${if (biased) BIASED_SECOND else UNBIASED_INITIAL}"
    fun chunkUnbiased(sequence: Int): String = chunkPrimary(sequence, false)
    fun chunkBiased(sequence: Int) = chunkPrimary(sequence, true)
    fun chunkDensityUnbiased(sequence: Int) = "chunk/${nonNegative(sequence)}/density-unbiased"

    /**
     * A null prompt selects the unbiased phase; any non-null prompt, even an empty one, selects
     * biased.
     */
    fun durableChunkPrimary(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        prompt: String?,
        promptTerms: List<String>,
    ) = durableChunkKind(
        sequence,
        recipeVersion,
        sourceGeneration,
        prompt,
        promptTerms,
        if (prompt == null) UNBIASED_INITIAL else BIASED_SECOND,
    )

    /**
     * Digests the primary's prompt and terms, so this kind differs from the matching primary only
     * in its last segment.
     */
    fun durableChunkDensityUnbiased(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        primaryPrompt: String?,
        primaryPromptTerms: List<String>,
    ) = durableChunkKind(
        sequence,
        recipeVersion,
        sourceGeneration,
        primaryPrompt,
        primaryPromptTerms,
        "density-unbiased",
    )

    fun manualRetry(baseOperationKind: String, generation: Int): String {
        require(generation >= 0)
        // The base kind must not already carry a manual-retry suffix.
        require(!MANUAL_SUFFIX.containsMatchIn(baseOperationKind)) {
            "manual retry requires a base operation kind"
        }
        // Generation 0 returns the base unchanged; generation 2 on "unbiased" gives
        // "unbiased/manual-retry-2".
        val value = if (generation == 0) baseOperationKind else "$baseOperationKind/manual-retry-$generation"
        // This is the same byte cap AsrIdentityV1.create enforces, so an overlong base plus suffix
        // fails here first.
        require(value.toByteArray(Charsets.UTF_8).size <= AsrIdentityV1.MAX_OPERATION_KIND_BYTES)
        return value
    }

    fun manualRetryGeneration(operationKind: String): Int {
        val match = MANUAL_SUFFIX.find(operationKind) ?: return 0
        // A suffix too large for Int parses as null and is reported as 0.
        return match.groupValues[1].toIntOrNull() ?: 0
    }

    /**
     * Only a trailing suffix is removed.
     */
    fun baseOperationKind(operationKind: String): String =
        MANUAL_SUFFIX.replace(operationKind, "")

    // Source generation encoded in a durable chunk kind, or null if absent.
    fun durableChunkSourceGeneration(operationKind: String): Int? =
        DURABLE_CHUNK_SOURCE.find(baseOperationKind(operationKind))?.groupValues?.get(1)?.toIntOrNull()

    private fun nonNegative(sequence: Int): Int {
        require(sequence >= 0)
        return sequence
    }
    /**
     * The pattern is anchored at the end and rejects a leading zero, so "-0" and "-01" never
     * match. This mirrors manualRetry, which adds no suffix for generation 0.
     */
    private val MANUAL_SUFFIX = Regex("/manual-retry-([1-9][0-9]*)$")
    /**
     * The trailing slash requires a later segment, which durable kinds always have as "/prompt-".
     */
    private val DURABLE_CHUNK_SOURCE = Regex("/source-([0-9]+)/")

    private fun durableChunkKind(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        prompt: String?,
        promptTerms: List<String>,
        phase: String,
    ): String {
        nonNegative(sequence)
        require(recipeVersion > 0)
        require(sourceGeneration >= 0)
        DurablePromptTerms.requireValid(promptTerms)
        val digest = MessageDigest.getInstance("SHA-256")
        // The NUL after the label and a zero byte before each term separate fields. A null prompt
        // hashes the same as an empty one.
        digest.update("sysalia-chunk-prompt-v1\u0000".toByteArray(Charsets.UTF_8))
        digest.update((prompt ?: "").toByteArray(Charsets.UTF_8))
        promptTerms.forEach {
            digest.update(0)
            digest.update(it.toByteArray(Charsets.UTF_8))
        }
        // Keeps the first 8 bytes, giving 16 hex characters.
        val promptDigest = digest.digest().take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Sequence 4, recipe 2 and source 0 give "chunk/4/recipe-2/source-0/prompt-<16
        // hex>/biased".
        val value = "chunk/$sequence/recipe-$recipeVersion/source-$sourceGeneration/prompt-$promptDigest/$phase"
        require(value.toByteArray(Charsets.UTF_8).size <= AsrIdentityV1.MAX_OPERATION_KIND_BYTES)
        return value
    }
}

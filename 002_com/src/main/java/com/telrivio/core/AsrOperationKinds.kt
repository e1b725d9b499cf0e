/*
 * Builds and parses the string identifiers that name ASR operations. Fixed phase names sit beside
 * chunk kinds built from a sequence number and, for durable chunks, a recipe version, a source
 * generation and a SHA-256 prefix over the prompt. One regex both appends and strips manual-retry
 * suffixes, so retry kinds must be built from a base kind. The recovery helpers read "short" or
 * "fallback" namespaces from those kinds to pick or recheck a whole-file plan.
 */
package com.telrivio.core

import java.security.MessageDigest

object AsrOperationKinds {
    const val UNBIASED_INITIAL = "unbiased"
    const val BIASED_SECOND = "biased"
    const val PARTIAL_INITIAL = "partial-biased"
    const val PARTIAL_RESULT_RESCUE = "partial-result-rescue"
    const val PARTIAL_DENSITY_RESCUE = "partial-density-unbiased"
    const val LANGUAGE_DETECT = "detect"
    const val LANGUAGE_PINNED = "pinned-unbiased"
    const val LANGUAGE_PRIMARY = "snap-primary"
    const val LANGUAGE_ENGLISH_CONFIRM = "snap-english"
    const val SPECULATIVE_RECOVERY = "speculative-recovery"
    const val TAIL_CONFIRM = "tail-confirmation"
    val fixedSemanticKinds = setOf(
        PARTIAL_INITIAL, PARTIAL_DENSITY_RESCUE, PARTIAL_RESULT_RESCUE, UNBIASED_INITIAL,
        LANGUAGE_PINNED, LANGUAGE_DETECT, LANGUAGE_ENGLISH_CONFIRM, LANGUAGE_PRIMARY,
        BIASED_SECOND, SPECULATIVE_RECOVERY, TAIL_CONFIRM,
    )

    /**
     * Negative sequences are rejected; for example chunkPrimary(3, true) gives "chunk/3/biased".
     */
    fun chunkPrimary(sequence: Int, biased: Boolean): String =
        "chunk/${nonNegative(sequence)}/${if (biased) "biased" else "unbiased"}"

    fun chunkUnbiased(sequence: Int): String = chunkPrimary(sequence, false)
    fun chunkBiased(sequence: Int): String = chunkPrimary(sequence, true)
    fun chunkDensityUnbiased(sequence: Int): String =
        "chunk/${nonNegative(sequence)}/density-unbiased"

    // Durable chunk identity includes a digest of the prompt and prompt terms.
    fun durableChunkPrimary(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        prompt: String?,
        promptTerms: List<String>,
    ): String = durableChunkKind(
        sequence,
        recipeVersion,
        sourceGeneration,
        prompt,
        promptTerms,
        if (prompt == null) UNBIASED_INITIAL else BIASED_SECOND,
    )

    /**
     * Hashes the primary's prompt and terms, so this kind carries the same prompt hash as its
     * primary chunk and differs only in the phase.
     */
    fun durableChunkDensityUnbiased(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        primaryPrompt: String?,
        primaryPromptTerms: List<String>,
    ): String = durableChunkKind(
        sequence,
        recipeVersion,
        sourceGeneration,
        primaryPrompt,
        primaryPromptTerms,
        "density-unbiased",
    )

    /**
     * Generation 0 returns the base unchanged, while ("short", 2) gives "short/manual-retry-2".
     * Rejecting an already suffixed kind keeps suffixes from stacking.
     */
    fun manualRetry(baseOperationKind: String, generation: Int): String {
        require(generation >= 0)
        require(!MANUAL_SUFFIX.containsMatchIn(baseOperationKind)) {
            "manual retry requires a base operation kind"
        }
        val kind = if (generation == 0) baseOperationKind else "$baseOperationKind/manual-retry-$generation"
        require(kind.toByteArray(Charsets.UTF_8).size <= 128)
        return kind
    }

    /**
     * Unsuffixed kinds yield 0. The regex admits no leading zero, and a number too large for Int
     * also falls back to 0.
     */
    fun manualRetryGeneration(operationKind: String): Int =
        MANUAL_SUFFIX.find(operationKind)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    fun baseOperationKind(operationKind: String): String =
        operationKind.replace(MANUAL_SUFFIX, "")

    // Server kinds take precedence over answered local kinds; within each list the
    // namespace with the highest manual retry generation wins. Without either, a
    // persisted "fallback" kind selects "fallback", otherwise "short".
    fun recoveryWholeFileNamespace(
        serverKinds: List<String>,
        answeredLocalKinds: List<String>,
        persistedLocalKinds: List<String>,
    ): String =
        latestKind(serverKinds)
            ?: latestKind(answeredLocalKinds)
            ?: if (persistedLocalKinds.any { wholeFileNamespace(it) == "fallback" }) "fallback" else "short"

    /**
     * Kinds outside the two whole-file namespaces are ignored, so only a server kind in the other
     * namespace forces a replan.
     */
    fun recoveryConflictNeedsReplan(requestedNamespace: String, serverKinds: List<String>): Boolean =
        serverKinds.any { kind ->
            val namespace = wholeFileNamespace(kind)
            namespace != null && namespace != requestedNamespace
        }

    /**
     * Uses only the text before the first slash, and returns null unless it is exactly "short" or
     * "fallback".
     */
    private fun wholeFileNamespace(operationKind: String): String? =
        operationKind.substringBefore('/').takeIf { it == "short" || it == "fallback" }

    // Builds a chunk kind keyed by sequence, recipe, source generation, the first
    // 8 bytes of a SHA-256 over prompt and terms, and the phase.
    private fun durableChunkKind(
        sequence: Int,
        recipeVersion: Int,
        sourceGeneration: Int,
        prompt: String?,
        promptTerms: List<String>,
        phase: String,
    ): String {
        nonNegative(sequence)
        require(recipeVersion > 0 && sourceGeneration >= 0)
        DurablePromptTerms.requireValid(promptTerms)
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update("sysalia-chunk-prompt-v1\u0000".toByteArray(Charsets.UTF_8))
            // A null prompt hashes as empty bytes, so null and "" give the same digest; the phase
            // chosen by durableChunkPrimary still tells them apart.
            update((prompt ?: "").toByteArray(Charsets.UTF_8))
            promptTerms.forEach { term ->
                update(0)
                update(term.toByteArray(Charsets.UTF_8))
            }
        }.digest()
        // Masking with 0xff turns each signed byte into two hex digits, so the hash is always 16
        // characters.
        val promptHash =
            digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val kind =
            "chunk/$sequence/recipe-$recipeVersion/source-$sourceGeneration/" +
                "prompt-$promptHash/$phase"
        require(kind.toByteArray(Charsets.UTF_8).size <= 128)
        return kind
    }

    /**
     * Reads the generation after removing any retry suffix, and returns null when no "/source-N/"
     * segment exists.
     */
    fun durableChunkSourceGeneration(operationKind: String): Int? =
        DURABLE_CHUNK_SOURCE.find(baseOperationKind(operationKind))
            ?.groupValues?.get(1)?.toIntOrNull()

    /**
     * For ["short", "fallback/manual-retry-1"] the pairs are (short, 0) and (fallback, 1), so
     * "fallback" wins; on ties maxByOrNull keeps the first.
     */
    private fun latestKind(kinds: List<String>): String? =
        kinds.mapNotNull { kind ->
            wholeFileNamespace(kind)?.let { it to manualRetryGeneration(kind) }
        }.maxByOrNull { it.second }?.first

    private fun nonNegative(sequence: Int): Int = sequence.also { require(it >= 0) }
    private val MANUAL_SUFFIX = Regex("/manual-retry-([1-9][0-9]*)$")
    private val DURABLE_CHUNK_SOURCE = Regex("/source-([0-9]+)/")
}

package com.telrivio.core

/** Aggregates over ingested final tokens. Fields stay null/0 when tokens omit them;
 *  language is recorded as token-weighted frequency of the normalized base code. */
class SonioxTokenAggregates {
    var finalTokenCount: Int = 0
        private set
    var monotonicityViolated: Boolean = false
        private set
    var minStartMs: Int? = null
        private set
    var maxEndMs: Int? = null
        private set

    private var confidenceSum = 0.0
    private var confidenceCount = 0
    private val languageTokenCounts = LinkedHashMap<String, Int>()

    /** Mean over tokens that reported confidence; null when none did. */
    val meanConfidence: Double?
        get() =
            if (confidenceCount > 0) confidenceSum / confidenceCount else null

    /** Most-frequent normalized base language; ties go to the alphabetically first code. */
    val dominantLanguage: String?
        get() =
            languageTokenCounts.entries.sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
            ).firstOrNull()?.key

    fun ingest(token: SonioxToken) {
        finalTokenCount += 1
        // Only a start strictly earlier than the previous one is a violation; equal starts pass.
        token.startMs?.let { s ->
            if (s < lastStartMs) monotonicityViolated = true
            lastStartMs = s
            // Minimum rather than first start, because starts may arrive out of order.
            minStartMs = minOf(minStartMs ?: s, s)
        }
        // A token ending before it starts is also recorded as non-monotonic.
        if (token.startMs != null && token.endMs != null && token.endMs < token.startMs) {
            monotonicityViolated = true
        }
        token.endMs?.let { e -> maxEndMs = maxOf(maxEndMs ?: e, e) }
        token.confidence
            ?.let {
                confidenceSum += it
                confidenceCount += 1
            }
        // Tags that normalize to an empty code are not counted for dominantLanguage.
        token.language?.let { tag ->
            baseLanguageCode(tag).takeIf { it.isNotEmpty() }?.let { code ->
                languageTokenCounts[code] = (languageTokenCounts[code] ?: 0) + 1
            }
        }
    }

    /**
     * Int.MIN_VALUE ensures the first reported start never counts as going backwards.
     */
    private var lastStartMs: Int = Int.MIN_VALUE

    companion object {
        /** Base language code as normalized by [SonioxLanguagePolicy]. */
        fun baseLanguageCode(code: String): String = SonioxLanguagePolicy.normalizeBaseCode(code)
    }
}

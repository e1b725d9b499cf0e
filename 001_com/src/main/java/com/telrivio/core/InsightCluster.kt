package com.telrivio.core

/**
 * A cluster of repeated weak words. We suggest specific words or phrases the
 * user can reach to but consciously chooses from their own meaning.
 */
data class InsightCluster(
    val id: String,
    val weak: String,
    /** Context-mapped alternatives the user can reach to. */
    val suggested: List<String>,
    /** Optional register level per suggestion, aligned by index with [suggested].
     *  Empty when unknown, in which case [registerFor] returns null. */
    val levels: List<String> = emptyList(),
    /** Why this reads stronger. */
    val rationale: String,
    /** Occurrence count. */
    val occurrences: Int,
    val examples: List<InsightExample>,
    val clusterKind: String,
    val removable: Boolean = false,
    /** "example_only" = offer these as suggestions but keep them scoped to their
     *  examples; null = no such restriction. */
    val claimScope: String? = null,
) {
    /** Whether this cluster's claim scope is "example_only". */
    val isExampleAnchored: Boolean get() = claimScope == "example_only"

    /** Register level for the suggestion at [index], lowercased; null when it is
     *  missing or not one of "elevated" and "everyday", so callers render no label. */
    fun registerFor(index: Int): String? {
        // Lowercasing first lets "Elevated" or "EVERYDAY" match. An index past the end of
        // [levels], including when it is empty, yields null.
        val v = levels.getOrNull(index)?.lowercase() ?: return null
        // Any other value, such as an unknown level, becomes null rather than showing as a label.
        return if (v == "elevated" || v == "everyday") v else null
    }

}

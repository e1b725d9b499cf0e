package com.telrivio.core

/**
 * The clusters together with the freshness markers the screen shows.
 */
data class InsightSet(
    val clusters: List<InsightCluster>,
    val generatedAt: String?,
    val sourceThrough: String?,
    val tighten: List<TightenItem> = emptyList(),
) {
    companion object {
        /**
         * Shared instance with no clusters, no tighten items and null freshness markers.
         */
        val empty: InsightSet = InsightSet(clusters = emptyList(), generatedAt = null, sourceThrough = null)
    }
}

package com.telrivio.core

import kotlin.math.roundToInt

data class InsightsSummary(
    val building: List<VocabItem>,
    val adopted: List<VocabItem>,
    val committedCount: Int,
    val adoptedCount: Int,
    val adoptionRate: Double,
) {
    companion object {
        /** Derive the Insights summary from the vocab list. Building holds
         *  the committed items, newest commit first; Adopted holds the
         *  adopted items, newest adoption first; ties are ordered by id.
         *  Rate is adopted / (adopted + committed), rounded to 2 dp
         *  (0 on empty). */
        fun derive(items: List<VocabItem>): InsightsSummary {
            val building = items.filter { it.status == VocabStatus.committed }
                .sortedWith(compareByDescending<VocabItem> { it.committedAt }.thenBy { it.id })
            val adopted = items.filter { it.status == VocabStatus.adopted }
                .sortedWith(compareByDescending<VocabItem> { it.adoptedAt ?: "" }.thenBy { it.id })
            val denom = building.size + adopted.size
            val rate = if (denom == 0) 0.0
                else (adopted.size.toDouble() / denom * 100).roundToInt() / 100.0
            return InsightsSummary(building, adopted, building.size, adopted.size, rate)
        }
    }
}

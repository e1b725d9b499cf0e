package com.telrivio.core

/**
 * A group of one or more [ReviewItem]s presented together.
 */
data class ReviewGroup(val items: List<ReviewItem>) {
    val id: String get() = items.joinToString("+") { it.word.lowercase() }
    /**
     * items[0] throws on an empty list. grouped() never builds an empty group.
     */
    val primary: ReviewItem get() = items.firstOrNull { it.clozePrompt != null } ?: items[0]
    val words: List<String> get() = items.map { it.word }
    val replaces: String? get() = items.firstNotNullOfOrNull { it.replaces?.takeIf(String::isNotBlank) }

    companion object {
        /**
         * Groups reviews by their trimmed, lowercased `replaces` form; items without
         * one form their own group. Group order follows first appearance.
         */
        fun grouped(reviews: List<ReviewItem>): List<ReviewGroup> {
            val buckets = linkedMapOf<String, MutableList<ReviewItem>>()
            reviews.forEachIndexed { index, item ->
                val weak = (item.replaces ?: "").trim().lowercase()
                // The index keeps items without replaces apart. The prefixes stop a replaces text
                // like "solo:3" from colliding with one of those keys.
                val key = if (weak.isEmpty()) "solo:$index" else "weak:$weak"
                buckets.getOrPut(key) { mutableListOf() } += item
            }
            return buckets.values.map(::ReviewGroup)
        }
    }
}

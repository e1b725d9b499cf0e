/*
 * Identity-keyed Grouping, so Kotlin's eachCount or fold tally each distinct evidence string.
 */
package ai.sysalia.windows.soniox

import kotlin.collections.Grouping

/** Groups checkpoint evidence strings by their own value. */
class CheckpointEvidenceGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Equal strings land in one group.
     */
    override fun keyOf(element: String): String = element
}

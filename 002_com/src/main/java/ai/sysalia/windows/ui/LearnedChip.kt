/*
 * Builds the text for the chip announcing newly learned dictionary terms. forCreated makes a chip
 * only when the moment's created list is non-empty. The label names the first few terms and counts
 * the rest.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.DeferredReinforcement

/**
 * The "added to dictionary" chip for the terms a [DeferredReinforcement] pass
 * reports as newly learned; this just renders the chip.
 *
 * Wording: quoted term(s), "+N" overflow past 3 named, e.g.
 *   Added ‘Kubernetes’ to dictionary   ·   Added ‘foo’, ‘bar’, ‘baz’ to dictionary +2
 */
data class LearnedChip(val moment: DeferredReinforcement.LearnedMoment) {

    val terms: List<String> get() = moment.terms
    val headline: String get() = terms.first()

    /** How many terms to spell out before collapsing the rest into "+N". */
    val maxNamed: Int get() = 3

    /**
     * With five terms, named holds three and extras is 2, so the label ends with " +2". With three
     * or fewer terms, no suffix is added.
     */
    val label: String
        get() {
            val named = terms.take(maxNamed)
            val extras = terms.size - named.size
            val quoted = named.joinToString(", ") { "‘$it’" }
            val base = "Added $quoted to dictionary"
            return if (extras > 0) "$base +$extras" else base
        }

    companion object {
        const val LINGER_MS = 8_000L

        /** [moment]'s chip, or null when nothing was newly learned. */
        fun forCreated(moment: DeferredReinforcement.LearnedMoment): LearnedChip? =
            if (moment.created.isNotEmpty()) LearnedChip(moment) else null
    }
}

package ai.sysalia.windows.ui

/** The model for the transient “Added ‘x’ to dictionary” pill. */
data class LearnedChip(val terms: List<String>) {

    /** The first canonical term. */
    val headline: String get() = terms.first()

    /** Max canonical terms named inline before collapsing the rest to "+N". */
    val maxNamed: Int get() = 3

    /** The whole-phrase pill label: "Added ‘a’, ‘b’ to dictionary +N"; names at most [maxNamed]. */
    val label: String get() {
        val named = terms.take(maxNamed).joinToString(", ") { "\u2018$it\u2019" }
        // Count beyond the named terms: 5 terms give "+2"; 3 or fewer give 0 and no suffix.
        val extra = terms.size - minOf(terms.size, maxNamed)
        val base = "Added $named to dictionary"
        return if (extra > 0) "$base +$extra" else base
    }

    companion object {
        /** Milliseconds the chip stays shown. */
        const val LINGER_MS: Long = 8_000

        /**
         * The chip to show for newly created canonicals, or null when none remain after dropping blanks.
         */
        fun forCreated(created: List<String>): LearnedChip? {
            // Blanks are dropped first, so a chip from this factory always has a term for
            // headline's first().
            val terms = created.filter { it.isNotBlank() }
            return if (terms.isNotEmpty()) LearnedChip(terms) else null
        }
    }
}

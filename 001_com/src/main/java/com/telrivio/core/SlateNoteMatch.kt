package com.telrivio.core

object SlateNoteMatch {
    /**
     * Returns the index into titles, or null when the name is blank or nothing matches.
     */
    fun bestMatch(name: String, titles: List<String>): Int? {
        val n = name.lowercase().trim(' ', '\t')
        if (n.isEmpty()) return null
        val norm = titles.map { it.lowercase().trim(' ', '\t') }
        // An exact hit wins over any earlier partial hit.
        val exact = norm.indexOf(n)
        if (exact >= 0) return exact
        // Fall back to the first title that contains the name or is contained in it
        val idx = norm.indexOfFirst {
            // Empty titles are skipped because every name contains the empty string.
            it.isNotEmpty() && (it.contains(n) || n.contains(it))
        }
        return if (idx >= 0) idx else null
    }
}

package ai.sysalia.windows.ui

/**
 * Pure helpers backing the Dictionary tab's view-model logic, kept UI-free.
 */
object DictionaryForm {
    /**
     * Split a comma-separated variant field into trimmed tokens, dropping empties and keeping input order.
     */
    fun parseVariants(raw: String): List<String> =
        raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Case-insensitive substring filter across canonical + variants; blank (or whitespace-only) query
     * shows all.
     */
    fun filterRows(rows: List<DictEditRow>, query: String): List<DictEditRow> {
        // The query is trimmed and lowercased once, so " York " matches "New York".
        val q = query.trim().lowercase()
        // A blank query returns the same list instance, unfiltered.
        return if (q.isEmpty()) rows
        else rows.filter { row ->
            row.canonical.lowercase().contains(q) || row.variants.any { it.lowercase().contains(q) }
        }
    }
}

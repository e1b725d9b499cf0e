/*
 * Stateless helpers for the dictionary form: splitting the typed variant field into a list, and
 * narrowing rows to those matching a search query.
 */
package ai.sysalia.windows.ui

import java.util.Locale

/** Pure helpers for the Dictionary add/edit form. */
object DictionaryForm {

    /** Parse the comma-separated variant field ("a, b ,c" → [a, b, c]). */
    fun parseVariants(raw: String): List<String> =
        raw.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** Case-insensitive substring match on the canonical and every variant.
     *  Blank query matches all. */
    fun filterRows(rows: List<DictEditRow>, query: String): List<DictEditRow> {
        // Trimmed and lowercased once with Locale.ROOT, so matching ignores case without depending
        // on the user's locale.
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return rows
        return rows.filter { row ->
            row.canonical.lowercase(Locale.ROOT).contains(q) ||
                row.variants.any { it.lowercase(Locale.ROOT).contains(q) }
        }
    }
}

/*
 * Turns the fact list fetched from the backend into display groups, badges and tooltips, and
 * strips the spelling-uncertainty marker from fact text. groups drops rejected facts, buckets the
 * rest by status in a fixed order, and sorts each bucket by category rank and then by text.
 * sanitizedForSave and displayText share one marker pattern. displayText calls sanitizedForSave
 * only when the marker is present. Every member is stateless, so calls need no particular order.
 */
package com.telrivio.core

/**
 * Presentation logic for the Personal dictionary (facts) list: grouping,
 * ordering, badges, and removal of the spelling-uncertainty marker so it
 * stays out of the saved dictionary.
 */
object FactsPresenter {
    /** One rendered status group (UI attaches its own layout direction). */
    data class Group(val key: String, val title: String, val facts: List<SupabaseSync.UserFact>)

    /** Category ordering within a group: identity first, other last; unknown categories go after all of them. */
    val categoryOrder: List<String> = listOf("identity", "person", "project", "term", "preference", "other")

    /** Stable tooltip explaining what a pinned entry means. */
    const val pinnedTooltip: String =
        "Pinned \u2014 you added or confirmed this; Sysalia will never rewrite it."

    /** "Verified N times" tooltip for active entries. */
    fun verifiedTooltip(confidence: Int): String =
        if (confidence > 1) {
            "Verified $confidence times against your dictations"
        } else {
            "Verified against your dictations"
        }

    /**
     * Groups live (non-rejected) facts by status in a fixed order, then
     * by category per [categoryOrder], then alphabetically (case-insensitive) by fact.
     *
     * @param facts Full fact list as fetched from the backend.
     * @return Visible groups in display order; empty groups are omitted.
     */
    fun groups(facts: List<SupabaseSync.UserFact>): List<Group> {
        // Statuses outside the three listed below also never reach a group, because each group
        // collects only facts whose status equals its key.
        val live = facts.filter { it.status != "rejected" }
        // Fixed group order and titles for the three visible statuses.
        val spec: List<Pair<String, String>> = listOf(
            "pinned" to "Added or confirmed by you",
            "active" to "Learned from your dictations",
            "proposed" to "Still confirming \u2014 not used yet",
        )
        // mapNotNull keeps the order of spec, so pinned always comes before active, then proposed,
        // whatever the input order. Within a group, an unknown category ranks as
        // categoryOrder.size (6), after "other" (5). For example, "person" sorts before "other",
        // which sorts before "widget". Equal ranks compare by text ignoring case, so "apple"
        // precedes "Banana".
        return spec.mapNotNull { (key, title) ->
            val ordered = live.filter { it.status == key }
                .sortedWith(
                    compareBy<SupabaseSync.UserFact> { categoryOrder.indexOf(it.category).let { i -> if (i < 0) categoryOrder.size else i } }
                        .thenComparator { a, b -> a.fact.compareTo(b.fact, ignoreCase = true) }
                )
            // Returning null makes mapNotNull skip this status, so an empty status gets no header.
            if (ordered.isEmpty()) null else Group(key, title, ordered)
        }
    }

    /** Badge text for the trust state of one fact. */
    fun badge(fact: SupabaseSync.UserFact): String = when (fact.status) {
        "pinned" -> "Pinned"
        "active" -> if (fact.confidence > 1) "Verified \u00d7${fact.confidence}" else "Verified"
        else -> "Confirming"
    }

    /**
     * Matches the literal parenthesised phrase in any letter case, such as "(Spelling
     * Unconfirmed)". The parentheses are escaped, so they are matched as characters rather than
     * forming a group.
     */
    private val markerRegex = Regex("\\(spelling unconfirmed\\)", RegexOption.IGNORE_CASE)

    /**
     * Removes every spelling-uncertainty marker and normalizes the whitespace
     * left around the removed phrase, producing a fact that is clean enough
     * to be saved.
     *
     * @param fact Original fact text, e.g. `Term (spelling unconfirmed)`.
     * @return The fact with the marker removed and whitespace collapsed,
     *   e.g. `Term`.
     */
    fun sanitizedForSave(fact: String): String {
        // replace removes every occurrence, not only the first. For example, "Term (spelling
        // unconfirmed) X" becomes "Term  X", then "Term X". Any run of two or more whitespace
        // characters, including tabs or newlines, becomes one space, and trim drops the space left
        // at either end.
        val cleaned = fact.replace(markerRegex, "")
        // Collapse the double space the removal leaves behind while
        // preserving single spaces inside the term.
        return cleaned.replace(Regex("\\s{2,}"), " ").trim()
    }

    /**
     * Presentation text for one fact.
     *
     * @param fact Original fact text.
     * @return Pair of the [sanitizedForSave] value (or the original text if
     *   that would be empty) and whether the fact carried the marker; an
     *   unmarked fact is returned unchanged with `false`.
     */
    fun displayText(fact: String): Pair<String, Boolean> {
        // Unmarked text is returned verbatim, without trimming or whitespace collapsing.
        if (!markerRegex.containsMatchIn(fact)) return fact to false
        val sanitized = sanitizedForSave(fact)
        // If the fact is only the marker, sanitizing leaves "", so the original text is shown
        // while the flag stays true.
        return (sanitized.ifEmpty { fact }) to true
    }
}

package com.telrivio.core

/**
 * Presentation logic for the facts page: grouping, ordering, badges and tooltips.
 */
object FactsPresenter {

    val categoryOrder = listOf("identity", "person", "project", "term", "preference", "other")

    /** A grouped section of the facts page, in display order. */
    data class Group(val key: String, val title: String, val facts: List<SupabaseSync.UserFact>)

    /** Hover copy for a pinned fact. */
    const val pinnedTooltip =
        "Pinned — you added or confirmed this; Sysalia will never rewrite it."

    /** Hover copy for an auto-learned fact, naming how often it has been verified. */
    fun verifiedTooltip(confidence: Int): String =
        if (confidence > 1) "Verified $confidence times against your dictations"
        else "Verified against your dictations"

    /** The trust badge shown on a fact row: "Pinned" / "Verified" / "Verified ×N" / "Confirming". */
    fun badge(fact: SupabaseSync.UserFact): String = when (fact.status) {
        "pinned" -> "Pinned"
        "active" -> if (fact.confidence > 1) "Verified ×${fact.confidence}" else "Verified"
        else -> "Confirming"
    }

    private val markerRegex = Regex("\\(spelling unconfirmed\\)", RegexOption.IGNORE_CASE)

    /** Strips the "(spelling unconfirmed)" marker from a fact string and collapses repeated whitespace. */
    fun sanitizedForSave(fact: String): String =
        fact.replace(markerRegex, "").replace(Regex("\\s{2,}"), " ").trim()

    /**
     * What to show for a fact string + whether it carries the
     * "(spelling unconfirmed)" marker. Falls back to the original text if
     * nothing is left after removing the marker.
     */
    fun displayText(fact: String): Pair<String, Boolean> {
        // Unmarked text is returned unchanged, without whitespace collapsing.
        if (!markerRegex.containsMatchIn(fact)) return fact to false
        // For example, "Kubernetes  (Spelling Unconfirmed)" becomes "Kubernetes".
        val cleaned = sanitizedForSave(fact)
        // A fact that is only the marker would clean to "". The original text is shown instead,
        // still flagged as marked.
        return (cleaned.ifEmpty { fact }) to true
    }

    /**
     * Glossary facts grouped into pinned / auto-learned / provisional subtables.
     * Rejected facts are never shown. Empty groups are omitted.
     */
    fun groups(facts: List<SupabaseSync.UserFact>): List<Group> {
        // Statuses other than pinned, active or proposed are also never shown, because no group
        // matches them.
        val shown = facts.filter { it.status != "rejected" }
        val spec = listOf(
            "pinned" to "Added or confirmed by you",
            "active" to "Learned from your dictations",
            "proposed" to "Still confirming — not used yet"
        )
        // Group order follows spec, not the input order.
        return spec.mapNotNull { (status, title) ->
            val inGroup = shown.filter { it.status == status }
            if (inGroup.isEmpty()) null else Group(status, title, sortFacts(inGroup))
        }
    }

    /** Orders facts by category (unknown categories last), then alphabetically ignoring case. */
    private fun sortFacts(facts: List<SupabaseSync.UserFact>): List<SupabaseSync.UserFact> {
        // A category missing from categoryOrder ranks as categoryOrder.size, so it sorts after
        // "other". All such categories tie with each other.
        val rank = Comparator<SupabaseSync.UserFact> { a, b ->
            val ca = categoryOrder.indexOf(a.category).takeIf { it >= 0 } ?: categoryOrder.size
            val cb = categoryOrder.indexOf(b.category).takeIf { it >= 0 } ?: categoryOrder.size
            ca.compareTo(cb)
        }
        // Within one category, facts sort by their text ignoring case. For example, "api" sorts
        // before "Zoom".
        return facts.sortedWith(rank.then(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fact }))
    }
}

/*
 * Holds the state of the fix-suggestions prompt as an immutable value, where each transition
 * returns a new copy. reset increments the session counter and starts empty. Asynchronous results
 * (loaded, answered, failed, expired) carry the Ticket they were issued under and are ignored once
 * it no longer equals the current one. begin lets only one row be busy at a time, answered and
 * failed release it, and notes keyed by row id hold stale or error messages. The expected sequence
 * is reset, loaded, begin, then answered or failed.
 */
package com.telrivio.core

/**
 * The pure bookkeeping for the unified fix-suggestions flow:
 * prompt identity for the session, loaded items, the ID of the row
 * being answered, and per-row notes. Pure `copy`s and list operations only,
 * so every transition — begin, session change, stale answer, remote removal
 * — is deterministic.
 */
data class FixSuggestionsState(
    val ticket: Ticket = Ticket(owner = null, session = 0),
    val items: List<DictionaryFixSuggestion> = emptyList(),
    val busyId: String? = null,
    val notes: Map<String, String> = emptyMap()
) {
    /** Identifies one prompt lifetime; a new session invalidates every older answer. */
    data class Ticket(val owner: Any?, val session: Long)

    /**
     * Opens a fresh session, clearing the list and all transient
     * state. Results carrying an older [Ticket] no longer
     * change the new session.
     */
    fun reset(owner: Any?): FixSuggestionsState =
        FixSuggestionsState(ticket = Ticket(owner, ticket.session + 1))

    /** Rows from the initial fetch; notes for rows no longer present are dropped. */
    fun loaded(at: Ticket, list: List<DictionaryFixSuggestion>): FixSuggestionsState {
        /**
         * Ticket is a data class, so equality compares both owner and session. A result from
         * session 3 arriving during session 4 leaves the state unchanged.
         */
        if (at != ticket) return this
        val ids = list.map { it.id }.toHashSet()
        /**
         * items is replaced wholesale. With notes for "a" and "b" and a new list of "b" and "c",
         * only the note for "b" survives.
         */
        return copy(items = list, notes = notes.filterKeys { it in ids })
    }

    /** Locks a row while its answer is in flight; `null` if another row is busy or the row is unknown. */
    fun begin(id: String): FixSuggestionsState? =
        if (busyId != null || items.none { it.id == id }) null else copy(busyId = id)

    /**
     * A successful answer either removes the row or, for a stale result,
     * keeps it with an explanation. Either way the row lock is released.
     */
    fun answered(at: Ticket, id: String, status: String): FixSuggestionsState =
        when {
            // reset builds a fresh state with busyId null, so ignoring an old session's result
            // cannot leave a row locked in the new one.
            at != ticket -> this
            // The row stays in items and its note becomes STALE_NOTE, replacing any earlier error
            // note. Any other status string removes the row and its note.
            status == STALE ->
                copy(busyId = null, notes = notes + (id to STALE_NOTE))
            else -> copy(items = items.filterNot { it.id == id }, busyId = null, notes = notes - id)
        }

    /** A failed answer leaves the row answerable with a retry message. */
    fun failed(at: Ticket, id: String): FixSuggestionsState =
        if (at != ticket) this else copy(busyId = null, notes = notes + (id to ERROR_NOTE))

    /** A row expired remotely; it leaves silently. */
    fun expired(at: Ticket, id: String): FixSuggestionsState =
        if (at != ticket) this else copy(items = items.filterNot { it.id == id }, notes = notes - id)

    /**
     * changesDictionary counts "stale" as a change alongside "accepted" and "deleted". Any other
     * status returns false.
     */
    companion object {
        /** Caption for a row whose spelling is an everyday word. */
        const val EVERYDAY_CAPTION = "Common word; may not need a dictionary entry."

        /** The duplicate caption, naming the entry it duplicates. */
        fun duplicateCaption(of: String): String = "Same as $of."

        /** Note for a row whose answer came back stale. */
        const val STALE_NOTE = "This entry changed since, so nothing was applied."
        // Set by failed. Because notes are keyed by row id, this replaces a stale note on the same
        // row.
        const val ERROR_NOTE = "Couldn't save that. Try again."

        /** The prompt's title. */
        const val TITLE = "Suggestions for your dictionary."

        /** The prompt's explanation. */
        const val BODY =
            "These entries look misspelled or unnecessary. Fix corrects the spelling on all your devices. " +
                "Keep leaves it exactly as it is. Delete removes it from your dictionary."

        /** Answer status meaning the entry changed before the answer was applied. */
        const val STALE = "stale"

        /** How long a stale row stays visible, in milliseconds. */
        const val STALE_ROW_MS = 2_500L

        /** Whether an answer status means the dictionary changed. */
        fun changesDictionary(status: String): Boolean =
            status == "accepted" || status == "deleted" || status == STALE
    }
}

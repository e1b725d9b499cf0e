package ai.sysalia.windows.ui

import com.telrivio.core.EntryId

/**
 * Which row the Dictionary screen's edit form is targeting: none, a new entry, or an existing entry
 * keyed by its [EntryId].
 */
sealed interface DictEditTarget {
    /**
     * No form is open.
     */
    data object None : DictEditTarget
    data object Adding : DictEditTarget
    /**
     * Holds only the id, not a snapshot of the row's fields.
     */
    data class Editing(val id: EntryId) : DictEditTarget
}

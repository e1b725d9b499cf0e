/*
 * Form state: idle, adding a new entry, or editing one entry by id.
 */
package ai.sysalia.windows.ui

import com.telrivio.core.EntryId

sealed interface DictEditTarget {
    data object None : DictEditTarget
    data object Adding : DictEditTarget
    data class Editing(val id: EntryId) : DictEditTarget
}

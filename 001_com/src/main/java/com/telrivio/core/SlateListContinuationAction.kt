package com.telrivio.core

/**
 * What the editor should do with an Enter press, given the line it fell on.
 */
sealed class SlateListContinuationAction {
    /** No list logic applies. */
    object None : SlateListContinuationAction()

    /** Continue the list with exactly this `marker`. */
    data class Insert(val marker: String) : SlateListContinuationAction()

    /** The line is an empty marker — clear it. */
    object ClearMarker : SlateListContinuationAction()
}

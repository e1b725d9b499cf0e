package ai.sysalia.windows.platform

/**
 * Pure helpers that turn the "desired binding map" into the set of hotkey
 * ids whose registration needs to change.
 */
object HotkeyDiff {

    /**
     * Returns the ids in [desired] whose chord differs from the one in
     * [current] (including ids missing from [current]).
     */
    fun changedIds(
        current: Map<Int, KeyChord>,
        desired: Map<Int, KeyChord>,
    ): Set<Int> {
        // Ids present only in current are never returned, so the caller must handle removals
        // itself.
        return desired
            .filter { (id, chord) -> current[id] != chord }
            .keys
    }
}

package ai.sysalia.windows.ui

/**
 * Sealed, so a when over scopes must cover all four cases.
 */
sealed interface SlateLibraryScope {
    data object All : SlateLibraryScope
    data object Inbox : SlateLibraryScope
    data object Archived : SlateLibraryScope
    data class Collection(val id: String) : SlateLibraryScope
}

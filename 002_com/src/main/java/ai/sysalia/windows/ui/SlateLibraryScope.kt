/*
 * Models the library filter as a closed set: three singleton scopes plus one scope per collection,
 * keyed by id.
 */
package ai.sysalia.windows.ui

/**
 * What the slate library filters on:
 *  - [Inbox]
 *  - [Archived]
 *  - [Collection] — captures filed into the chosen collection.
 *  - [All]
 */
internal sealed interface SlateLibraryScope {
    data object All : SlateLibraryScope
    data object Inbox : SlateLibraryScope
    data object Archived : SlateLibraryScope
    data class Collection(val id: String) : SlateLibraryScope
}

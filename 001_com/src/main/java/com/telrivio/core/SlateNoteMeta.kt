package com.telrivio.core

data class SlateNoteMeta(
    val noteId: String,
    val collectionId: String? = null,
    val collectionModifiedAt: Double = 0.0,
    val pinned: Boolean = false,
    val pinnedModifiedAt: Double = 0.0,
    val archived: Boolean = false,
    val archivedModifiedAt: Double = 0.0
) {
    /**
     * Lowercases both ids so ids that differ only in case become equal.
     */
    fun normalizedIds(): SlateNoteMeta = copy(
        noteId = noteId.lowercase(),
        collectionId = collectionId?.lowercase()
    )
}

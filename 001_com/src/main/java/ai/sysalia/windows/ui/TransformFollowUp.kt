package ai.sysalia.windows.ui

/**
 * Rules for the refine popup's follow-up and redo requests. Each request is correlated
 * with the preview's `gen`; a result only applies while that generation is still current,
 * so a slower in-flight call can never overwrite a newer preview.
 */
internal object TransformFollowUp {
    /** User follow-up text: trimmed and capped at 500 characters. Null = blank. */
    fun sanitize(instruction: String): String? = instruction.trim().take(500).ifBlank { null }

    /** Redo re-refines the ORIGINAL selection with the ORIGINAL action: the source text
     *  and wire transform are the selection + action the popup was opened with, never the
     *  preview's rewritten output. */
    fun redoCall(p: TransformPreview): RefineCall =
        RefineCall(p.selectionText, p.action.instruction, p.action.wireTransform)

    /** A custom follow-up revises the CURRENT preview text per the instruction. */
    fun followUpCall(p: TransformPreview, instruction: String): RefineCall =
        RefineCall(p.rewritten, instruction, "custom")

    /**
     * Apply a revision result to the preview state. A result is DISCARDED only when a
     * newer request started (current.gen changed). When generations match, a blank result
     * clears the busy flag but keeps the text, and a revised result replaces the preview
     * text; the action is kept either way.
     */
    fun applyRevision(current: TransformPreview?, capturedGen: Int, revised: String?): TransformPreview? =
        when {
            // A null preview stays null, so a late result never reopens a closed popup; an older
            // gen leaves the newer preview untouched.
            current == null || current.gen != capturedGen -> current // superseded by a newer request
            // Null and whitespace-only results both count as failure. The request's gen is not
            // advanced, so the preview still accepts results for it.
            revised.isNullOrBlank() -> current.copy(busy = false) // failed: keep text, stop busy
            else -> current.copy(rewritten = revised, busy = false)
        }
}

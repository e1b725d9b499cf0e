package ai.sysalia.windows.dictation

/**
 * Action-bar transform choices. `Improve` maps to the `polish` built-in (clearer, tighter, still
 * yours). A `Custom` action is NOT a built-in, so it carries no fixed [SelectionTransform].
 */
enum class BarTransformChoice {
    Improve,
    Prompt,
    Custom;

    /**
     * Plain labels for the action bar, one per case.
     */
    val title: String
        get() = when (this) {
            Improve -> "Improve"
            Prompt -> "Prompt"
            Custom -> "Custom"
        }

    /** The built-in this maps to; null for [Custom]. */
    val transform: SelectionTransform?
        get() = when (this) {
            Improve -> SelectionTransform.Polish
            Prompt -> SelectionTransform.PromptEngineer
            // Callers must handle null here; a Custom choice has no fixed built-in to map to.
            Custom -> null
        }

    val menuDescription: String
        get() = when (this) {
            Improve -> "Clearer, tighter, better written — your voice kept"
            Prompt -> "Turn rough text into a clean AI prompt"
            Custom -> "Type or speak a one-off instruction"
        }
}

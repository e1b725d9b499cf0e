package ai.sysalia.windows.dictation

/**
 * The built-in rewrites that can be applied to the selected text.
 */
enum class SelectionTransform {
    /** Clearer, tighter writing; the speaker's voice kept. */
    Polish,

    /** Rewrite the selected text into a clean AI prompt. */
    PromptEngineer;

    /** The wire id sent for this transform. */
    val wireId: String
        get() = when (this) {
            // Wire ids are spelled out rather than derived from the enum name, so renaming a
            // constant changes triggerLabel but leaves the wire id unchanged.
            Polish -> "polish"
            PromptEngineer -> "promptEngineer"
        }

    /** Human menu title. */
    val title: String
        get() = when (this) {
            // Menu titles need not match the enum names; Polish shows as "Improve".
            Polish -> "Improve"
            PromptEngineer -> "Prompt"
        }

    /** Description of what the transform does. */
    val help: String
        get() = when (this) {
            Polish -> "Improve the selected text — clearer, tighter, and better written; your voice kept"
            PromptEngineer -> "Rewrite the selected text into a clean, well-structured AI prompt"
        }

    /** Overlay label while this transform runs. */
    val busyLabel: String
        get() = when (this) {
            // While running, the overlay shows this label, then doneLabel or failureLabel.
            Polish -> "Improving…"
            PromptEngineer -> "Rewriting prompt…"
        }

    /** Success overlay text. */
    val doneLabel: String
        get() = when (this) {
            Polish -> "Improved"
            PromptEngineer -> "Prompt rewritten"
        }

    /** Failure overlay text. */
    val failureLabel: String
        get() = when (this) {
            Polish -> "Couldn't improve that"
            PromptEngineer -> "Couldn't rewrite that"
        }

    /**
     * Trigger tag: `command-bar-<enum>` with the enum name's first letter lowercased.
     */
    val triggerLabel: String
        get() = "command-bar-${name.replaceFirstChar { it.lowercase() }}"
}

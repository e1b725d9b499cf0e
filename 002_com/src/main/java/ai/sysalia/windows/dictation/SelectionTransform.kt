/*
 * Defines the two built-in selection rewrites and the fixed strings each one carries: an
 * identifier sent over the wire, a hotkey trigger slug, and user-facing title, help, busy, done
 * and failure texts. Every text property is a when over the constants, so a new constant needs a
 * branch in each of them.
 */
package ai.sysalia.windows.dictation

enum class SelectionTransform {
    Polish,
    PromptEngineer;

    /**
     * Spelled out per constant instead of derived from the enum name, so renaming a constant
     * leaves this value unchanged, unlike triggerLabel.
     */
    val wireId: String
        get() = when (this) {
            Polish -> "polish"
            PromptEngineer -> "promptEngineer"
        }

    /** Hotkey-trigger slug for the built-in command-bar actions, e.g.
     *  `command-bar-polish` / `command-bar-promptEngineer`. */
    val triggerLabel: String
        get() = "command-bar-${name.replaceFirstChar { it.lowercase() }}"

    val title: String
        get() = when (this) {
            Polish -> "Improve"
            PromptEngineer -> "Prompt"
        }

    val help: String
        get() = when (this) {
            Polish -> "Improve the selected text — clearer, tighter, and better written; your voice kept"
            PromptEngineer -> "Rewrite the selected text into a clean, well-structured AI prompt"
        }

    val busyLabel: String
        get() = when (this) {
            Polish -> "Improving…"
            PromptEngineer -> "Rewriting prompt…"
        }

    val doneLabel: String
        get() = when (this) {
            Polish -> "Improved"
            PromptEngineer -> "Prompt rewritten"
        }

    val failureLabel: String
        get() = when (this) {
            Polish -> "Couldn't improve that"
            PromptEngineer -> "Couldn't rewrite that"
        }
}

/*
 * Adapts the three kinds of command-bar action into one shape, so the code that renders a result
 * row can read the same fields from any of them. Builtin forwards each field to its
 * SelectionTransform. Custom builds its labels from the custom transform's name and sends that
 * transform's prompt as the instruction. AdHoc uses fixed labels and sends the typed command
 * itself.
 */
package ai.sysalia.windows.dictation

/**
 * Everything the overlay needs to render a command-bar result row,
 * flattened out of the action sources (built-in Improve/Prompt,
 * custom transforms, and ad-hoc commands).
 */
sealed interface TransformAction {
    val title: String
    val busyLabel: String
    val doneLabel: String
    val failureLabel: String

    /** "polish" / "promptEngineer" for built-ins, "custom" for
     * [Custom]/[AdHoc]. */
    val wireTransform: String

    /** Only set for [Custom]/[AdHoc]; [Builtin] leaves it null. */
    val instruction: String?

    data class Builtin(val transform: SelectionTransform) : TransformAction {
        override val title: String get() = transform.title
        override val busyLabel: String get() = transform.busyLabel
        override val doneLabel: String get() = transform.doneLabel
        override val failureLabel: String get() = transform.failureLabel
        override val wireTransform: String get() = transform.wireId
        override val instruction: String? get() = null
    }

    data class Custom(val custom: CustomTransform) : TransformAction {
        override val title: String get() = custom.name
        override val busyLabel: String get() = "Running ${custom.name}…"
        /**
         * The done label is the bare name, not a past-tense phrase like the built-ins use.
         */
        override val doneLabel: String get() = custom.name
        override val failureLabel: String get() = "Couldn't run ${custom.name}"
        override val wireTransform: String get() = "custom"
        override val instruction: String? get() = custom.prompt
    }

    data class AdHoc(val command: String) : TransformAction {
        override val title: String get() = "Custom"
        override val busyLabel: String get() = "Working…"
        override val doneLabel: String get() = "Custom"
        override val failureLabel: String get() = "Couldn't run that"
        override val wireTransform: String get() = "custom"
        /**
         * Narrowed to a non-null String because an ad-hoc action always carries its command.
         * Custom and AdHoc both report the custom wire transform, so only the type tells them
         * apart.
         */
        override val instruction: String get() = command
    }
}

package ai.sysalia.windows.dictation

/**
 * A transform that can be run on the selection, unified behind one shape:
 * a built-in act, a saved custom command, or a typed ad-hoc command.
 */
sealed interface TransformAction {
    /** Human menu title. */
    val title: String

    /** Overlay label while this action runs. */
    val busyLabel: String

    /** Success overlay text. */
    val doneLabel: String

    /** Failure overlay text. */
    val failureLabel: String

    /**
     * The wire id sent for this action: the built-in wire id, or `"custom"`
     * for free-text (saved + ad-hoc) instructions.
     */
    val wireTransform: String

    /** The instruction text, for the free-text paths only. */
    val instruction: String?

    data class Builtin(val transform: SelectionTransform) : TransformAction {
        override val title get() = transform.title
        override val busyLabel get() = transform.busyLabel
        override val doneLabel get() = transform.doneLabel
        override val failureLabel get() = transform.failureLabel
        override val wireTransform get() = transform.wireId
        // Built-ins carry no instruction text; the wire id alone selects the rewrite.
        override val instruction: String? get() = null
    }

    /**
     * Saved commands are labelled by their saved name, e.g. a command named "Shorten" shows
     * "Running Shorten…".
     */
    data class Custom(val custom: CustomTransform) : TransformAction {
        override val title get() = custom.name
        override val busyLabel get() = "Running ${custom.name}…"
        override val doneLabel get() = custom.name
        override val failureLabel get() = "Couldn't run ${custom.name}"
        /**
         * Saved and ad-hoc commands share the "custom" wire id, so only the instruction text tells
         * them apart.
         */
        override val wireTransform get() = "custom"
        override val instruction: String? get() = custom.prompt
    }

    data class AdHoc(val command: String) : TransformAction {
        /**
         * Ad-hoc commands have no name, so every label here is fixed text.
         */
        override val title get() = "Custom"
        override val busyLabel get() = "Working…"
        override val doneLabel get() = "Custom"
        override val failureLabel get() = "Couldn't run that"
        override val wireTransform get() = "custom"
        /**
         * Narrowed to non-null: an ad-hoc action always sends its typed command as the
         * instruction.
         */
        override val instruction: String get() = command
    }
}

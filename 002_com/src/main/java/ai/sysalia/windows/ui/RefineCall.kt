package ai.sysalia.windows.ui

/** Arguments of a refine call. */
data class RefineCall(
    val text: String,
    /** The user's instruction, or null when none was given. */
    val instruction: String?,
    /** The transform to apply. */
    val transform: String,
)

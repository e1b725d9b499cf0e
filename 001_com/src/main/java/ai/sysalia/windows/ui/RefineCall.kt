package ai.sysalia.windows.ui

/**
 * Only instruction may be null; text and transform are required.
 */
data class RefineCall(
    val text: String,
    val instruction: String?,
    val transform: String,
)

package ai.sysalia.windows.app

/**
 * State backing the usage-limit dialog.
 */
internal data class LimitDialogState(
    val resetsAt: String,
    val nearCap: Boolean,
    val weeklyLimit: Int,
)

package ai.sysalia.windows.durability

/**
 * Three independent flags, compared by value as a data class.
 */
data class WindowsRecoveryCommit(
    val destinationCommitted: Boolean,
    val statsAndLearningCommitted: Boolean,
    val requestClip: Boolean,
)

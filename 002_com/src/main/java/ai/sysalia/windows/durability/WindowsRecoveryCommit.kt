/*
 * Holds two commit flags for a recovered take and a requestClip flag.
 */
package ai.sysalia.windows.durability

data class WindowsRecoveryCommit(
    val destinationCommitted: Boolean,
    val statsAndLearningCommitted: Boolean,
    val requestClip: Boolean,
)

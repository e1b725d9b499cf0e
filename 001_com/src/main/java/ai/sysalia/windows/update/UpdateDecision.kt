package ai.sysalia.windows.update

sealed interface UpdateDecision {
    data object UpToDate : UpdateDecision
    /**
     * mandatory comes from UpdatePolicy comparing against minimumBuild.
     */
    data class Available(val release: WindowsRelease, val mandatory: Boolean) : UpdateDecision
}

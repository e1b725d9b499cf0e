/*
 * UpdatePolicy.decide produces this result and UpdateChecker.check returns it.
 */
package ai.sysalia.windows.update

/** Outcome of one `version.json` check. */
sealed interface UpdateDecision {
    /** A newer build is available. [mandatory] = installed build is below the release's minimum. */
    data class Available(val release: WindowsRelease, val mandatory: Boolean) : UpdateDecision

    /**
     * A release exists, but its build is not above the installed one.
     */
    data object UpToDate : UpdateDecision

    /** Fetch failed / device offline / unexpected HTTP or JSON — do nothing, never block. */
    data object Unreachable : UpdateDecision
}

/*
 * Compares build numbers only; UpdateChecker calls it after parsing the manifest.
 */
package ai.sysalia.windows.update

/** Pure update decision. */
object UpdatePolicy {
    /** @return [UpdateDecision.UpToDate] if [release] is missing or not strictly newer than
     *  [currentBuild]; otherwise [UpdateDecision.Available], mandatory when
     *  `currentBuild < release.minimumBuild`. */
    fun decide(currentBuild: Int, release: WindowsRelease?): UpdateDecision {
        // Equal builds count as current: installed 2595 with release 2595 is UpToDate, and with
        // release 2596 it is Available.
        if (release == null || release.build <= currentBuild) return UpdateDecision.UpToDate
        return UpdateDecision.Available(
            release = release,
            mandatory = currentBuild < release.minimumBuild,
        )
    }
}

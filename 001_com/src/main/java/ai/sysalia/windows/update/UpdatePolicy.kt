package ai.sysalia.windows.update

object UpdatePolicy {
    fun decide(currentBuild: Int, release: WindowsRelease?): UpdateDecision {
        if (release == null || release.build <= currentBuild) return UpdateDecision.UpToDate
        // Current 40, build 45, minimumBuild 42: mandatory update.
        return UpdateDecision.Available(release, mandatory = currentBuild < release.minimumBuild)
    }
}

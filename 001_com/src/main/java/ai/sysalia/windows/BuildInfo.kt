package ai.sysalia.windows

/** Human-facing version + a monotonic build number. */
object BuildInfo {
    const val VERSION: String = "1.2.11"
    const val BUILD: Int = 1348
    /**
     * When false, any weak-connectivity benchmark argument makes launch argument resolution throw.
     */
    const val WEAK_CONNECTIVITY_BENCHMARK_CAPABLE: Boolean = false
}

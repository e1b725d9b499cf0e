package ai.sysalia.windows.sync

/** A single point-in-time capture of a note's body. */
data class SlateVersion(
    /** Human-readable label for this version. */
    val label: String,
    val text: String,
    /** Raw ASR text, if any. */
    val rawAsr: String?,
    /** Time this version was captured. */
    val at: Double,
)

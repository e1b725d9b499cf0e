/*
 * Receives capture audio already converted to 16 kHz, reports for each chunk whether it was
 * accepted, and can be invalidated with a reason string.
 */
package ai.sysalia.windows.platform

interface CanonicalCaptureSink {
    /** Whether the sink can accept audio; true by default. */
    fun ready(bridgeCandidateArmed: Boolean = false): Boolean = true

    /** Accept a chunk of 16 kHz samples; false on failure. */
    fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean

    /** Invalidate the sink for the given reason. */
    fun invalidate(reason: String)
}

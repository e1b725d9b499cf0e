package ai.sysalia.windows.platform

interface CanonicalCaptureSink {
    /**
     * Reports ready by default, whatever the bridge flag says.
     */
    fun ready(bridgeCandidateArmed: Boolean = false): Boolean = true
    fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean
    fun invalidate(reason: String)
}

package ai.sysalia.windows.dictation

import ai.sysalia.windows.platform.CanonicalCaptureSink
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator

/* Forwards canonical capture callbacks to the Soniox take coordinator. */
internal class DictationCaptureSink(
    private val coordinator: WindowsSonioxTakeCoordinator,
) : CanonicalCaptureSink {
    /**
     * Results come straight from the coordinator; this sink adds no state or filtering.
     */
    override fun ready(bridgeCandidateArmed: Boolean): Boolean =
        coordinator.captureReady(bridgeCandidateArmed)

    override fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean =
        coordinator.audio(samples16k, captureStartNanos)

    override fun invalidate(reason: String) = coordinator.durabilityRevoked(reason)
}

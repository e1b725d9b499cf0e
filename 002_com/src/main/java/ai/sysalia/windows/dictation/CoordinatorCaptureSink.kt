/*
 * Adapter from the capture sink interface to a Soniox take coordinator. Each call maps to one
 * coordinator method and returns that method's result unchanged.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.platform.CanonicalCaptureSink
import ai.sysalia.windows.soniox.WindowsSonioxTakeCoordinator

/** Canonical capture sink that forwards to the Soniox take coordinator. */
public class CoordinatorCaptureSink internal constructor(
    private val coordinator: WindowsSonioxTakeCoordinator,
) : CanonicalCaptureSink {
    override fun ready(bridgeCandidateArmed: Boolean): Boolean =
        coordinator.captureReady(bridgeCandidateArmed)

    override fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean =
        coordinator.audio(samples16k, captureStartNanos)

    /**
     * Invalidation reaches the coordinator as a durability revocation carrying the same reason.
     */
    override fun invalidate(reason: String) {
        coordinator.durabilityRevoked(reason)
    }
}

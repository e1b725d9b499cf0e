/*
 * Adapts the coordinator's streamFinished into a plain (SonioxResultFrame) -> SonioxTransportInput
 * function object that callers can pass around.
 */
package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxResultFrame
import com.telrivio.core.SonioxTransportInput

/** Function reference to the coordinator's `streamFinished`. */
internal class StreamFinishedReference(
    private val coordinator: WindowsSonioxTakeCoordinator,
) : Function1<SonioxResultFrame, SonioxTransportInput> {
    /**
     * Forwards every frame unchanged and returns the coordinator's result.
     */
    override fun invoke(frame: SonioxResultFrame): SonioxTransportInput = coordinator.streamFinished(frame)
}

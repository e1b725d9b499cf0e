package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxResultFrame
import com.telrivio.core.SonioxTransportInput

/**
 * Returns streamFinished as a function value bound to this coordinator.
 */
private fun WindowsSonioxTakeCoordinator.streamFinishedFrame():
  (SonioxResultFrame) -> SonioxTransportInput = { frame ->
  streamFinished(frame)
}

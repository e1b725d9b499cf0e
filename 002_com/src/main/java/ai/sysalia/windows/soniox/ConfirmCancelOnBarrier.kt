package ai.sysalia.windows.soniox

import com.telrivio.core.JvmSonioxStreamTransport
import com.telrivio.core.SonioxCloseConfirmation
import com.telrivio.core.SonioxReleaseBarrier

/** Confirms the cancel close under the release barrier; a missing transport counts as no peer close. */
internal suspend fun confirmCancelOnBarrier(
    barrier: SonioxReleaseBarrier,
    token: SonioxReleaseBarrier.Token,
    liveTransport: JvmSonioxStreamTransport?,
    coordinator: WindowsSonioxTakeCoordinator,
    takeId: String,
): SonioxCloseConfirmation.Result = SonioxCloseConfirmation.run(
    { ms: Long -> liveTransport?.awaitPeerClose(ms) ?: false },
    { coordinator.provider.sonioxConfirmCancelClose(takeId) },
    barrier,
    token,
)

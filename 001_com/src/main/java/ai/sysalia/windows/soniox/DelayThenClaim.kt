package ai.sysalia.windows.soniox

import com.telrivio.core.SonioxFailure
import kotlinx.coroutines.delay

private suspend fun WindowsSonioxTakeCoordinator.delayThenClaim(
after: Int,
reason: SonioxFailure,
) {
  // after is in milliseconds; zero or less claims at once; cancellation skips the claim.
  delay(after.toLong())
  claimOnce(reason)
}

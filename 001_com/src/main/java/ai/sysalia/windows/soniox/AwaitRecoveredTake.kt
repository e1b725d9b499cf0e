package ai.sysalia.windows.soniox

import com.telrivio.core.RecoveredTake

/**
 * Suspends until durable.awaitRecordedLocal returns the take; any failure propagates unchanged.
 */
internal suspend fun WindowsSonioxTakeCoordinator.awaitRecoveredTake(): RecoveredTake =
  durable.awaitRecordedLocal()

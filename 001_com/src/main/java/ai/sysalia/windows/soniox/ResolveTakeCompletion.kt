package ai.sysalia.windows.soniox

/**
 * A suspending name for resolveCompletion on this coordinator, with no added logic.
 */
private suspend fun WindowsSonioxTakeCoordinator.resolveTakeCompletion() =
  resolveCompletion()

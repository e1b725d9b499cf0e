/*
 * Suspending wrapper that runs the coordinator's resolve-completion effect handler.
 */
package ai.sysalia.windows.soniox

internal suspend fun resolveCompletionEffect(coordinator: WindowsSonioxTakeCoordinator) {
    coordinator.onResolveCompletionEffect()
}

package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.dictation.DictationOrchestrator
import ai.sysalia.windows.durability.WindowsDurabilityCoordinator
import ai.sysalia.windows.durability.WindowsDurableDeliveryFence
import ai.sysalia.windows.durability.WindowsDurableOwnerStore
import ai.sysalia.windows.durability.WindowsDurableRetryRunner
import ai.sysalia.windows.platform.TrayController
import ai.sysalia.windows.util.Log
import com.telrivio.core.DurableTakeOwner
import java.util.concurrent.atomic.AtomicReference

internal suspend fun signOutSession(
    orchestrator: DictationOrchestrator,
    durabilityRetryRunner: WindowsDurableRetryRunner,
    durableOwner: AtomicReference<DurableTakeOwner?>,
    durability: WindowsDurabilityCoordinator,
    trayController: TrayController,
    backend: Backend.Wiring,
    durableDeliveryFence: WindowsDurableDeliveryFence,
    durableOwnerStore: WindowsDurableOwnerStore,
) {
    // Stop dictation and retries first so nothing new is written for the owner during the purge.
    orchestrator.cancel()
    durabilityRetryRunner.stop()
    val owner = durableOwner.get()
    // If starting the purge throws, return before clearing anything, so the session is kept.
    val purgeFuture = owner?.let { current ->
        try {
            durability.purgeOwnerAsync(current)
        } catch (failure: Throwable) {
            Log.w("durability", "sign-out quarantine failed; keeping the session: ${failure.message}")
            trayController.notify(
                "Sysalia",
                "Couldn’t securely sign out. Please try again.",
            )
            return
        }
    }
    if (owner != null) {
        durableDeliveryFence.clearOwner(owner)
        // Clears the reference only if it still holds this owner.
        durableOwner.compareAndSet(owner, null)
        durableOwnerStore.clear(owner.userId)
    }
    backend.session.signOut()
    // The purge is awaited only after session sign-out.
    if (purgeFuture != null) {
        awaitDurabilityPurge(purgeFuture, "sign-out purge")
    }
}

/*
 * Removes a signed-in session's durable state and then its remote session, in a fixed order. The
 * orchestrator, retry runner, durability coordinator, delivery fence, owner store and the shared
 * owner reference all take part. The owner is read once, and that same value drives the purge and
 * every clear.
 */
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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

/**
 * Sign out from a signed-in session.
 *
 * Ordering:
 *   1. stop immediate delivery work and the retry runner
 *   2. start the durable purge for the current owner; if starting it fails,
 *      keep the session and notify the user
 *   3. clear the owner from the delivery fence, the owner reference and the store
 *   4. sign out of the remote session
 *   5. await completion of the purge
 */
internal suspend fun signOut(
    orchestrator: DictationOrchestrator,
    durabilityRetryRunner: WindowsDurableRetryRunner,
    durableOwner: AtomicReference<DurableTakeOwner?>,
    durability: WindowsDurabilityCoordinator,
    trayController: TrayController,
    backend: Backend.Wiring,
    durableDeliveryFence: WindowsDurableDeliveryFence,
    durableOwnerStore: WindowsDurableOwnerStore,
) {
    // Delivery and retries are stopped first so they cannot act for this owner while its durable
    // data is purged.
    orchestrator.cancel()
    durabilityRetryRunner.stop()

    val owner = durableOwner.get()
    // With no owner, purgeFuture stays null and sign-out goes straight to the remote session.
    val purgeFuture = owner?.let {
        try {
            durability.purgeOwnerAsync(it)
        } catch (failure: Throwable) {
            Log.w("durability", "sign-out quarantine failed; keeping the session: ${failure.message}")
            trayController.notify("Sysalia", "Couldn’t securely sign out. Please try again.")
            // Returning here skips every later step, so the owner, its store entry and the remote
            // session all remain, while delivery and retries stay stopped.
            return
        }
    }

    if (owner != null) {
        durableDeliveryFence.clearOwner(owner)
        // compareAndSet clears the reference only if it still holds this owner, so an owner set
        // meanwhile is kept.
        durableOwner.compareAndSet(owner, null)
        durableOwnerStore.clear(owner.userId)
    }
    backend.session.signOut()
    // The purge is awaited only after the remote sign-out, so both can be in progress at the same
    // time.
    purgeFuture?.let { awaitDurabilityPurge(it, "sign-out purge") }
}

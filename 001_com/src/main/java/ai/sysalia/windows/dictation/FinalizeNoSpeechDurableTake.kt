package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.BackendProvider
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SonioxDurableWinner

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * A no-speech stop produces no transcript, but its durable take may still hold
 * operations to acknowledge. Acknowledge them with the backend, then advance any
 * queued no-speech retry and refresh the pending state. Failures are swallowed.
 */
internal suspend fun DictationOrchestrator.finalizeNoSpeechDurableTake(
    retained: CompletableFuture<List<String>>,
    takeOwner: DurableTakeOwner,
    take: WindowsDurabilityCoordinator.LiveTake,
) {
    // Any failure, including a timeout or a failed owner check, silently ends the rest of this
    // sequence.
    runCatching {
        val operationKinds = retained.get(20, TimeUnit.SECONDS)
        // Prefer the owner's provider and fall back to the transcriber. With neither, nothing is
        // acknowledged, but persistence and retry still run.
        val backend = (providersForOwner?.invoke(takeOwner)?.first
            as? BackendProvider)
            ?: (transcriber as? BackendProvider)
        if (backend != null) {
            for (operationKind in operationKinds) {
                // Checked before each operation so no acknowledgement is sent once the owner or
                // the take has changed.
                check(isCurrentOwner(takeOwner) && take.isActive) {
                    "take owner changed before no-speech ACK"
                }
                if (SonioxDurableWinner.isLocalOnlyOperation(operationKind)) {
                    take.markAcked(operationKind)
                    continue
                }
                // A missing coordinator, outbox, manifest or matching operation leaves that kind
                // unacknowledged.
                val coordinator = durability ?: continue
                val manifest = coordinator.outbox?.read(take.takeContext.takeId) ?: continue
                val identity = manifest.operations
                    .firstOrNull { it.operationKind == operationKind }
                    ?.identity(manifest.takeId)
                    ?: continue
                backend.acknowledgeOperation(identity)
                take.markAcked(operationKind)
            }
        }
        take.awaitPersistence()
        durability?.advanceQueuedNoSpeechRetry(take.takeContext.takeId, takeOwner)
            ?.get(20, TimeUnit.SECONDS)
        durability?.refreshPending(takeOwner)
    }
}

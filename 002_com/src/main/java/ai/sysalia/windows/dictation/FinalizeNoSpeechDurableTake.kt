/*
 * Finishes a durable take that ended without speech. It waits for the retained operation kinds and
 * acknowledges each one, then waits for persistence, advances the queued no-speech retry and
 * refreshes pending work for the owner. Both stages run in one runCatching chain, so a failure or
 * timeout at any step skips every later step and is not rethrown.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.durability.WindowsDurabilityCoordinator

import com.telrivio.core.BackendProvider
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.SonioxDurableWinner

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope

private class FinalizeNoSpeechDurableTake(
    private val retained: CompletableFuture<List<String>>,
    private val orchestrator: DictationOrchestrator,
    private val takeOwner: DurableTakeOwner,
    private val take: WindowsDurabilityCoordinator.LiveTake,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val owner = takeOwner
        // Waits at most 20 seconds for the retained operation kinds; a timeout fails the chain
        // before any acknowledgement is sent.
        runCatching { retained.get(20L, TimeUnit.SECONDS) }
            .mapCatching { operationKinds ->
                (orchestrator.providersForOwner?.invoke(owner)?.first as? BackendProvider
                    ?: orchestrator.transcriber as? BackendProvider)?.let { backend ->
                    for (operationKind in operationKinds) {
                        // Rechecked for every kind, so an owner change or an ended take partway
                        // through stops the remaining acknowledgements and the retry advance.
                        check(orchestrator.isCurrentOwner(owner) && take.isActive) {
                            "take owner changed before no-speech ACK"
                        }
                        // Local-only kinds are marked acked without calling the backend.
                        if (SonioxDurableWinner.isLocalOnlyOperation(operationKind)) {
                            take.markAcked(operationKind)
                            continue
                        }
                        // A missing manifest, checkpoint or identity skips that kind without
                        // marking it acked.
                        val manifest = orchestrator.durability?.outbox
                            ?.read(take.takeContext.takeId)
                            ?: continue
                        val checkpoint = manifest.operations
                            .firstOrNull { it.operationKind == operationKind }
                            ?: continue
                        val identity = checkpoint.identity(manifest.takeId) ?: continue
                        backend.acknowledgeOperation(identity)
                        take.markAcked(operationKind)
                    }
                }
            }
            .mapCatching {
                // Persistence must finish before the retry advances, and that advance also waits
                // at most 20 seconds.
                take.awaitPersistence()
                orchestrator.durability?.advanceQueuedNoSpeechRetry(
                    take.takeContext.takeId,
                    owner,
                )?.get(20L, TimeUnit.SECONDS)
                orchestrator.durability?.refreshPending(owner)
            }
    }
}

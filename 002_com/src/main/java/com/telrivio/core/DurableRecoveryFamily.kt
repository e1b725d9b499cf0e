/*
 * Chooses which ASR whole-file family a take's recovery uses and, after an operation conflict,
 * checks with the server whether that choice was wrong. namespace hands AsrOperationKinds three
 * lists of kinds: those discovered on the server, persisted ones with a request and a non-empty
 * response file, and persisted ones with any request. replanAfterConflict runs after a failed gate
 * call, asks the supplied discover function for the server's kinds, and may turn the conflict into
 * a Network error that keeps the original as suppressed.
 */
package com.telrivio.core

import java.util.concurrent.CancellationException

/**
 * ASR-family recovery binding for a take's whole-file gate.
 * [AsrOperationKinds.recoveryWholeFileNamespace] decides which whole-file
 * family a take re-plans against; [replanAfterConflict] turns a conflict under
 * the wrong family into a re-plan against the server's family.
 */
internal object DurableRecoveryFamily {
    /**
     * The take's ASR family namespace for its whole-file gate's idempotency
     * key, from the server's discovered operation kinds (when [discovery] is
     * known), the persisted operations that already have a response, and all
     * persisted operations.
     */
    fun namespace(
        discovery: DurableTakeOperationDiscovery?,
        operations: List<DurableOperationCheckpoint>,
    ): String =
        AsrOperationKinds.recoveryWholeFileNamespace(
            discovery?.operations?.map { it.identity.operationKind }.orEmpty(),
            operations.filter { it.request != null && it.responseFile.length > 0 }.map { it.operationKind },
            operations.filter { it.request != null }.map { it.operationKind },
        )

    /**
     * A whole-file gate operation conflict under a requested family may mean
     * the server holds a different family: discovery is asked, and if the
     * server's kinds call for a re-plan, a network error asking for that
     * re-plan is returned. Conflicts a family choice cannot explain surface
     * unchanged. A failed discovery becomes a network error that recovery
     * could not confirm the family; cancellation is rethrown.
     */
    suspend fun replanAfterConflict(
        error: Throwable,
        requestedNamespace: String?,
        takeId: String,
        discover: suspend (String) -> DurableTakeOperationDiscovery,
    ): Throwable {
        // With no requested family, or a failure that is not an operation conflict, discovery is
        // skipped and the error comes back as is.
        if (requestedNamespace == null || !AsrRetryPolicy.isOperationConflict(error)) return error
        val observed = try {
            discover(takeId).operations.map { it.identity.operationKind }
        } catch (e: Throwable) {
            // Cancellation, in coroutine or app form, propagates instead of being folded into the
            // Network error.
            if (e is CancellationException || e == DictateException.Cancelled) throw e
            return DictateException.Network("recovery could not confirm the server's ASR family").apply { addSuppressed(error) }
        }
        // When the server's kinds do not call for a re-plan, the conflict has another cause and
        // the original error surfaces.
        if (!AsrOperationKinds.recoveryConflictNeedsReplan(requestedNamespace, observed)) return error
        DurableDiagnosticsLog.event("recoveryFamilyReplan", mapOf("take" to takeId))
        return DictateException.Network("recovery re-plans to the server's ASR family").apply { addSuppressed(error) }
    }
}

package ai.sysalia.windows.durability

import com.telrivio.core.CompletedChunkCheckpoint

/** Waits for pending persistence after each completed chunk and rethrows its failure. */
private class WindowsDurableRetryRunnerChunkHandler(
    private val session: WindowsDurabilityCoordinator.RecoverySession,
) {
    /**
     * The checkpoint goes unused; each chunk blocks until pending persistence settles, then fails.
     */
    suspend fun handle(checkpoint: CompletedChunkCheckpoint) {
        val persistFailure = session.awaitPersistence()
        if (persistFailure != null) throw persistFailure
    }
}

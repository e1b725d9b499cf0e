/*
 * Delayed notice clear, run as a coroutine body; the scope argument is not used.
 */
package ai.sysalia.windows.dictation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clears the current notice after 4s unless a newer one replaced it (serial
 * check).
 */
private class NoticeClearer(
    private val orchestrator: DictationOrchestrator,
    private val serial: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling the job during the wait skips the clear.
        delay(4_000)
        orchestrator.notices.clearIfCurrent(serial)
    }
}

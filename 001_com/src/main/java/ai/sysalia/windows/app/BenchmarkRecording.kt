package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.dictation.DictationOrchestrator
import kotlinx.coroutines.delay

/**
 * A null benchmarkRecordSeconds means no benchmark run: the function returns without recording or
 * quitting.
 */
internal suspend fun runBenchmarkRecording(
    benchmarkRecordSeconds: Double?,
    backend: Backend.Wiring,
    quit: () -> Unit,
    orchestrator: DictationOrchestrator,
) {
    val seconds = benchmarkRecordSeconds ?: return
    // Wait up to 300 polls of 100 ms for a signed-in session.
    var remainingAuthPolls = 300
    while (backend.session.session.value == null && remainingAuthPolls-- > 0) {
        delay(100)
    }
    // If there is still no session after the wait, quit without recording.
    if (backend.session.session.value == null) {
        quit()
        return
    }
    delay(800)
    orchestrator.start()
    // Fractional seconds are truncated to whole milliseconds. For example, 2.5 becomes 2500 ms.
    delay((seconds * 1000).toLong())
    // A null result skips the join, so the pause and quit follow immediately.
    orchestrator.stopAndProcess()?.join()
    // Brief pause before closing once processing has finished.
    delay(250)
    quit()
}

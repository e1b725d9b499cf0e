/*
 * Runs one timed recording for benchmarking, gated on a signed-in session; start, the timed wait
 * and stopAndProcess must run in that order before quit.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.dictation.DictationOrchestrator
import kotlinx.coroutines.delay

/**
 * Timed benchmark recording. Does nothing without [benchmarkRecordSeconds]. Otherwise it
 * waits up to 300 polls of 100 ms for sign-in and quits if no session appears. With a
 * session it starts the orchestrator, records for exactly `seconds`, stops, and waits for
 * the processing job. It then quits.
 */
internal suspend fun runBenchmarkRecording(benchmarkRecordSeconds: Double?, backend: Backend.Wiring, quit: () -> Unit, orchestrator: DictationOrchestrator) {
    val seconds = benchmarkRecordSeconds ?: return
    var remainingAuthPolls = 300
    // The counter is tested before it drops, so at most 300 delays run, roughly 30 seconds.
    while (backend.session.session.value == null && remainingAuthPolls-- > 0) {
        delay(100)
    }
    if (backend.session.session.value == null) {
        quit()
        return
    }
    delay(800)
    orchestrator.start()
    delay((seconds * 1000).toLong())
    // Joining keeps quit from running mid-processing; a null job means nothing to wait for.
    orchestrator.stopAndProcess()?.join()
    delay(250)
    quit()
}

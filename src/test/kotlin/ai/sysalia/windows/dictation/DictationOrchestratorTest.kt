/*
 * Runs DictationOrchestrator end to end against a LocalSpeechServer. A fake capture serves fixed
 * samples, and the inserter and callbacks append to shared lists. Each take starts and stops with
 * toggle and joins the returned processing job before reading the settled state. The cases cover a
 * normal take, a silent one, a take refused at the weekly limit, an after-insert callback that
 * throws, and a drain failure followed by a fresh press. JUnit builds a new instance per test, so
 * every test has its own server, scope and lists.
 */
package ai.sysalia.windows.dictation

import ai.sysalia.windows.LocalSpeechServer
import ai.sysalia.windows.platform.AudioCapture
import ai.sysalia.windows.platform.TextInserter
import com.telrivio.core.DictationResult
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.UserDictionary
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DictationOrchestratorTest {

    private val server = LocalSpeechServer()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope for the rest of the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Collects inserted text and, through onInsertFailed, entries prefixed "slate: ", so one list
     * shows where a result ended up. Copy-on-write lists tolerate writes from IO threads while the
     * test reads.
     */
    private val inserted = CopyOnWriteArrayList<String>()
    private val results = CopyOnWriteArrayList<Pair<DictationResult, String>>()

    @AfterEach
    fun tearDown() {
        // The scope is cancelled before the server closes, so no processing job is left talking to
        // a closed server.
        scope.cancel()
        server.close()
    }

    /** Serves [samples] on each drain; the first [failingDrains] drains throw instead. */
    private class SamplesCapture(private val samples: FloatArray, var failingDrains: Int = 0) : AudioCapture {
        override var onBuffer: ((Float, Int) -> Unit)? = null
        override var onDeviceFallback: (() -> Unit)? = null
        override fun start() = Unit
        override fun stopAndDrain(): FloatArray =
            if (failingDrains-- > 0) throw IllegalStateException("line lost") else samples
        override fun cancel() = Unit
    }

    private fun orchestrator(audio: AudioCapture, onInserted: (String) -> Unit = {}): DictationOrchestrator {
        val backend = server.backend()
        return DictationOrchestrator(
            audio = audio,
            transcriber = backend,
            enhancer = backend,
            inserter = object : TextInserter {
                // add returns true, so every insert reports success.
                override suspend fun insert(text: String): Boolean = inserted.add(text)
            },
            scope = scope,
            dictionary = { DictionarySnapshot(UserDictionary()) },
            onResult = { result, cleaned, _ -> results += result to cleaned },
            onInsertFailed = { inserted += "slate: ${it.cleanedText}" },
            onInserted = onInserted,
        )
    }

    /** Records [samples] as one take through the backend and returns the state it settles in. */
    private fun take(samples: FloatArray, onInserted: (String) -> Unit = {}): DictationState {
        val orchestrator = orchestrator(SamplesCapture(samples), onInserted)
        orchestrator.toggle()
        assertTrue(orchestrator.isRecording())
        // The second toggle stops recording and returns the processing job; requireNotNull fails
        // the test if stopping launched none.
        val processing = requireNotNull(orchestrator.toggle())
        // The 20-second timeout keeps a hung backend from stalling the suite.
        runBlocking { withTimeout(20_000) { processing.join() } }
        return orchestrator.state.value
    }

    // 4.2 s of a voiced tone.
    private val voiced = FloatArray(67_200) { (0.3 * sin(2 * PI * 220 * it / 16_000)).toFloat() }

    @Test
    fun `a recorded take is transcribed, cleaned and inserted through the backend`() {
        val state = take(voiced)

        // The expected sentence is what the local server answers for this take; nothing reached
        // onInsertFailed, since no "slate: " entry appears.
        assertEquals(listOf("Hello world again today."), inserted)
        assertTrue(state is DictationState.Done, "state $state")
        assertEquals("Hello world again today.", results.single().first.cleanedText)
    }

    @Test
    fun `a silent take ends with no speech, and nothing is sent, inserted or recorded`() {
        // 48,000 zero samples, 3 s at 16 kHz.
        val state = take(FloatArray(48_000))

        assertEquals(DictationState.Idle, state)
        // A transcription count of zero shows the silent take ended before any request reached the
        // server.
        assertEquals(0, server.transcriptions.get())
        assertTrue(inserted.isEmpty() && results.isEmpty())
    }

    @Test
    fun `a take refused at the weekly limit ends in QuotaReached with its reset day`() {
        // Makes the server refuse the take; the resulting state carries the reset day the server
        // reports.
        server.weeklyLimitReached = true
        val state = take(voiced)

        assertEquals(DictationState.QuotaReached("2026-12-21"), state)
        assertTrue(inserted.isEmpty() && results.isEmpty())
    }

    @Test
    fun `a take whose after-insert callback throws is inserted and recorded once`() {
        // The callback throws after insertion; the take must still be inserted and recorded
        // exactly once and finish Done.
        val state = take(voiced) { throw IllegalStateException("observer failed") }

        assertEquals(listOf("Hello world again today."), inserted)
        assertEquals(1, results.size)
        assertTrue(state is DictationState.Done, "state $state")
    }

    @Test
    fun `a failed drain leaves the orchestrator idle, and the next press records again`() {
        val orchestrator = orchestrator(SamplesCapture(voiced, failingDrains = 1))
        orchestrator.toggle()
        // The drain failure escapes from toggle to the caller instead of being swallowed.
        assertThrows<IllegalStateException> { orchestrator.toggle() }

        // After that failure the orchestrator is idle again, and the next toggle starts a new
        // recording.
        assertEquals(DictationState.Idle, orchestrator.state.value)
        orchestrator.toggle()
        assertTrue(orchestrator.isRecording())
    }
}

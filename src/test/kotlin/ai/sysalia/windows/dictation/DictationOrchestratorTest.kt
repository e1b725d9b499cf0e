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

class DictationOrchestratorTest {

    private val server = LocalSpeechServer()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    private class SamplesCapture(private val samples: FloatArray) : AudioCapture {
        override var onBuffer: ((Boolean, Int) -> Unit)? = null
        override var onDeviceFallback: (() -> Unit)? = null
        override fun start() = Unit
        override fun stopAndDrain(): FloatArray = samples
        override fun cancel() = Unit
    }

    @Test
    fun `a recorded take is transcribed, cleaned and inserted through the backend`() {
        val backend = server.backend()
        // 4.2 s of a voiced tone.
        val samples = FloatArray(67_200) { (0.3 * sin(2 * PI * 220 * it / 16_000)).toFloat() }
        val inserted = CopyOnWriteArrayList<String>()
        val results = CopyOnWriteArrayList<Pair<DictationResult, String>>()
        val orchestrator = DictationOrchestrator(
            audio = SamplesCapture(samples),
            transcriber = backend,
            enhancer = backend,
            inserter = object : TextInserter {
                override suspend fun insert(text: String): Boolean = inserted.add(text)
            },
            scope = scope,
            dictionary = { DictionarySnapshot(UserDictionary()) },
            onResult = { result, cleaned -> results += result to cleaned },
        )

        orchestrator.toggle()
        assertTrue(orchestrator.isRecording())
        val processing = requireNotNull(orchestrator.toggle())
        runBlocking { withTimeout(20_000) { processing.join() } }

        assertEquals(listOf("Hello world again today."), inserted)
        val state = orchestrator.state.value
        assertTrue(state is DictationState.Done, "state $state")
        assertEquals("Hello world again today.", results.single().first.cleanedText)
    }
}

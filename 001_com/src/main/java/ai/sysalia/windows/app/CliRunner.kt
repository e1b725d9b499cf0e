package ai.sysalia.windows.app

import ai.sysalia.windows.auth.AppConfig
import ai.sysalia.windows.auth.SessionStore
import ai.sysalia.windows.dictation.Backend

import com.telrivio.core.AuthSession
import com.telrivio.core.DictationPipeline
import com.telrivio.core.DictionarySnapshot
import com.telrivio.core.FormattingMode
import com.telrivio.core.PipelineEvent
import com.telrivio.core.SupabaseSync
import com.telrivio.core.UserDictionary

import java.io.File

import kotlinx.coroutines.runBlocking

object CliRunner {
    /**
     * Keeps the session only in this object, and save(null) clears it. Nothing outlives the
     * process.
     */
    private class InMemorySessionStore : SessionStore {
        private var session: AuthSession? = null
        override fun load(): AuthSession? = session
        override fun save(session: AuthSession?) {
            this.session = session
        }
    }

    fun run(wavPath: String) = runBlocking {
        val supabase = AppConfig.resolveSupabase()
        // Missing credentials end the run with IllegalStateException before the WAV file is read.
        val email = System.getenv("DICTATE_TEST_EMAIL") ?: error("DICTATE_TEST_EMAIL not set")
        val password = System.getenv("DICTATE_TEST_PASSWORD") ?: error("DICTATE_TEST_PASSWORD not set")
        // Reads the whole WAV file into memory, and a missing file throws here.
        val bytes = File(wavPath).readBytes()
        println("--cli: ${bytes.size} bytes from $wavPath")
        val backend = Backend.create(supabase, InMemorySessionStore())
        backend.session.signInWithPassword(email, password)
        println("signed in as ${backend.session.session.value?.email}")
        // The same provider fills both constructor slots.
        val pipeline = DictationPipeline(
            backend.provider,
            backend.provider,
        )
        // Runs in POLISHED mode with an empty user dictionary and an empty string argument.
        // collect suspends until the flow ends, so "done" prints after every event.
        pipeline.run(bytes, DictionarySnapshot(UserDictionary()), "", FormattingMode.POLISHED).collect { event ->
            when (event) {
                is PipelineEvent.FinalTranscript -> println("RAW:     ${event.text}")
                is PipelineEvent.Completed -> {
                    println("CLEANED: ${event.result.cleanedText}")
                    println("usedLLM=${event.result.usedLLM} tier=${event.result.biasTrace?.tier}")
                }
                is PipelineEvent.Failed -> println("FAILED:  ${event.message}")
                PipelineEvent.NoSpeech -> println("NO SPEECH")
                is PipelineEvent.OfflineFallback -> println("OFFLINE FALLBACK: ${event.text}")
                else -> {}
            }
        }
        println("--cli: done")
    }

    fun syncSmoke() = runBlocking {
        val supabase = AppConfig.resolveSupabase()
        val email = System.getenv("DICTATE_TEST_EMAIL") ?: error("DICTATE_TEST_EMAIL not set")
        val password = System.getenv("DICTATE_TEST_PASSWORD") ?: error("DICTATE_TEST_PASSWORD not set")
        val backend = Backend.create(supabase, InMemorySessionStore())
        backend.session.signInWithPassword(email, password)
        val sync = SupabaseSync(supabase, backend.session, backend.httpClient)
        val delta = sync.pullDictionaryDelta(null)
        println("dictionary pull: ${delta.entries.size} entries, ${delta.deletedKeys.size} tombstones, watermark=${delta.watermark}")
        // Lists at most the first ten entries.
        delta.entries.take(10).forEach { println("  - ${it.canonical} ${it.variants}") }
        println("--sync-smoke: done")
    }

}

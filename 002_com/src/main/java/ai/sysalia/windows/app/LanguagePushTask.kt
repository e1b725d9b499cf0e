/*
 * Waits, then sends the dictation language ids through a fresh SupabaseSync built from the
 * backend's session and HTTP client; any failure of the push itself is logged, not thrown.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.util.Log

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

import kotlinx.coroutines.delay

/**
 * Pushes the dictation language list after a short delay, but only while the
 * session still belongs to the user the push was scheduled for.
 */
internal class LanguagePushTask(
    private val backend: Backend.Wiring,
    private val forUid: String,
    private val config: SupabaseConfig,
    private val ids: List<String>,
) {
    suspend operator fun invoke() {
        delay(600)
        // The check comes after the 600 ms wait, so a sign-out or account switch during the wait
        // drops the push; a null session also fails the comparison.
        if (backend.session.session.value?.userId != forUid) return  // session moved on; skip
        try {
            SupabaseSync(config, backend.session, backend.httpClient).pushDictationLanguages(ids)
        } catch (e: Throwable) {
            Log.w("sync", "language push failed: " + e.message)
        }
    }
}

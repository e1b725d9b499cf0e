package ai.sysalia.windows.app

import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.util.Log
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import kotlinx.coroutines.delay

internal suspend fun pushLanguagesForUser(
    backend: Backend.Wiring,
    forUid: String,
    config: SupabaseConfig,
    ids: List<String>,
) {
    // Waits 600 ms, then pushes only if the same user is still signed in; failures are logged, not
    // thrown.
    delay(600)
    val current = backend.session.session.value ?: return
    if (current.userId != forUid) return
    runCatching {
        SupabaseSync(config, backend.session, backend.httpClient)
            .pushDictationLanguages(ids)
    }.onFailure { Log.w("sync", "language push failed: ${it.message}") }
}

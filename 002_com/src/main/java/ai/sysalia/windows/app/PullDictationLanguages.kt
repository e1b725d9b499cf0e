/*
 * Fetches the account's dictation language ids from the backend, sanitizes them, and writes them
 * to settings only when they still apply and differ from the stored list.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.util.Log

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

/**
 * Pull the dictation language list for the signed-in account and store it locally.
 * Best-effort: a missing or empty list, a session that no longer belongs to [forUid],
 * or an unchanged list keeps the current local value; errors are logged.
 */
internal suspend fun pullDictationLanguages(
    config: SupabaseConfig,
    backend: Backend.Wiring,
    sanitizeLanguageIds: (List<String>) -> List<String>,
    forUid: String,
    settings: SettingsStore,
) {
    runCatching {
        val sync = SupabaseSync(config, backend.session, backend.httpClient)
        // A null response skips sanitizing. A list that sanitizes down to empty is treated the
        // same as no list.
        val pulled = sync.pullDictationLanguages()?.let(sanitizeLanguageIds)
        if (pulled.isNullOrEmpty()) return@runCatching
        // The owner is checked after the network call. If the user switched during the pull,
        // another account's list is never written.
        if (backend.session.session.value?.userId != forUid) return@runCatching
        // Lists are compared by content, so an identical list causes neither a write nor a
        // broadcast.
        if (pulled != settings.dictationLanguageIds.value) {
            settings.setDictationLanguageIds(pulled, broadcast = true)
        }
    }.onFailure { e -> Log.w("sync", "language pull failed: ${e.message}") }
}

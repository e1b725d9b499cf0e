package ai.sysalia.windows.app

import ai.sysalia.windows.data.SettingsStore
import ai.sysalia.windows.dictation.Backend
import ai.sysalia.windows.util.Log

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync

internal class LanguagePullTask(
  private val config: SupabaseConfig,
  private val backend: Backend.Wiring,
  private val sanitizeLanguageIds: (List<String>) -> List<String>,
  private val forUid: String,
  private val settings: SettingsStore,
) {
  suspend fun run() {
    try {
      val raw = SupabaseSync(config, backend.session, backend.httpClient).pullDictationLanguages()
      val sanitized = raw?.let { sanitizeLanguageIds(it) }
      // Settings change only for a non-empty, different list, and only if the session still
      // belongs to forUid once the network pull returns.
      if (sanitized != null && sanitized.isNotEmpty() && backend.session.session.value?.userId == forUid && sanitized != settings.dictationLanguageIds.value) settings.setDictationLanguageIds(sanitized, true)
    } catch (e: Throwable) {
      Log.w("sync", "language pull failed: ${e.message}")
    }
  }
}

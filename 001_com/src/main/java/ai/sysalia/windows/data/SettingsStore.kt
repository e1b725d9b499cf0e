package ai.sysalia.windows.data

import com.telrivio.core.DictationLanguages
import com.telrivio.core.FormattingMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * User settings backed by [Prefs]: the formatting mode, plus the small behaviour toggles.
 */
class SettingsStore(private val prefs: Prefs) {
    /**
     * An absent or unrecognised stored mode starts as POLISHED rather than failing.
     */
    private val _mode = MutableStateFlow(loadMode())
    val mode: StateFlow<FormattingMode> = _mode.asStateFlow()
    /** Show the floating recording indicator while dictating. */
    private val _hudEnabled = MutableStateFlow(prefs.get(KEY_HUD)?.toBooleanStrictOrNull() ?: true)
    val hudEnabled: StateFlow<Boolean> = _hudEnabled.asStateFlow()
    /** Show the floating command bar. */
    private val _showCommandBar = MutableStateFlow(prefs.get(KEY_COMMAND_BAR)?.toBooleanStrictOrNull() ?: true)
    val showCommandBar: StateFlow<Boolean> = _showCommandBar.asStateFlow()
    private val _appearance = MutableStateFlow(Appearance.fromRaw(prefs.get(KEY_APPEARANCE)))
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()
    private val _learnFromEdits = MutableStateFlow(prefs.get(KEY_LEARN)?.toBooleanStrictOrNull() ?: true)
    val learnFromEdits: StateFlow<Boolean> = _learnFromEdits.asStateFlow()
    private val _contextAwareFormatting = MutableStateFlow(prefs.get(KEY_CONTEXT_AWARE)?.toBooleanStrictOrNull() ?: true)
    val contextAwareFormatting: StateFlow<Boolean> = _contextAwareFormatting.asStateFlow()
    /**
     * A missing key reads as empty, which means no transform is auto-applied.
     */
    private val _autoApplyTransform = MutableStateFlow(prefs.get(KEY_AUTO_APPLY).orEmpty())
    val autoApplyTransform: StateFlow<String> = _autoApplyTransform.asStateFlow()
    private val _dictationLanguageIds = MutableStateFlow(loadDictationLanguageIds())
    val dictationLanguageIds: StateFlow<List<String>> = _dictationLanguageIds.asStateFlow()
    /** Invoked after a language change that did not come from sync. */
    var onDictationLanguagesChanged: ((List<String>) -> Unit)? = null

    val formattingMode: FormattingMode get() = _mode.value

    fun setHudEnabled(enabled: Boolean) { _hudEnabled.value = enabled; prefs.put(KEY_HUD, enabled.toString()) }

    fun setShowCommandBar(show: Boolean) { _showCommandBar.value = show; prefs.put(KEY_COMMAND_BAR, show.toString()) }

    fun setAppearance(appearance: Appearance) { _appearance.value = appearance; prefs.put(KEY_APPEARANCE, appearance.name) }
    fun setLearnFromEdits(enabled: Boolean) { _learnFromEdits.value = enabled; prefs.put(KEY_LEARN, enabled.toString()) }
    fun setContextAwareFormatting(enabled: Boolean) { _contextAwareFormatting.value = enabled; prefs.put(KEY_CONTEXT_AWARE, enabled.toString()) }
    /** Transform id to auto-apply; empty disables it. */
    fun setAutoApplyTransform(id: String) { _autoApplyTransform.value = id; prefs.put(KEY_AUTO_APPLY, id) }
    fun setDictationLanguageIds(ids: List<String>, fromSync: Boolean = false) {
        // The list is never empty: clearing every language stores the default language instead.
        val next = ids.ifEmpty { listOf(DictationLanguages.default.id) }
        // An unchanged list neither writes prefs nor fires the callback.
        if (next == _dictationLanguageIds.value) return
        _dictationLanguageIds.value = next
        prefs.put(KEY_LANGUAGES, JSONArray(next).toString())
        // Changes marked fromSync are persisted and published but do not invoke the callback.
        if (!fromSync) onDictationLanguagesChanged?.invoke(next)
    }
    private fun loadDictationLanguageIds(): List<String> {
        val raw = prefs.get(KEY_LANGUAGES) ?: return listOf(DictationLanguages.default.id)
        // Malformed JSON, null entries and blank ids are discarded. For example, ["a", ""] loads
        // as ["a"], and an empty result becomes the default language.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { arr.optString(it, null) }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList()).ifEmpty { listOf(DictationLanguages.default.id) }
    }
    /** Whether the Insights guide has been dismissed. */
    var insightsGuideDismissed: Boolean
        get() = prefs.get(KEY_INSIGHTS_GUIDE)?.toBooleanStrictOrNull() ?: false
        set(value) { prefs.put(KEY_INSIGHTS_GUIDE, value.toString()) }

    fun setMode(mode: FormattingMode) {
        _mode.value = mode
        prefs.put(KEY_MODE, mode.raw)
    }

    /** Advance one step through the modes (wrapping) and return the new mode. */
    fun cycleMode(): FormattingMode {
        val all = FormattingMode.values()
        // The step wraps around, so the last mode is followed by the first.
        val next = all[(all.indexOf(_mode.value) + 1) % all.size]
        setMode(next)
        return next
    }

    private fun loadMode(): FormattingMode {
        val raw = prefs.get(KEY_MODE) ?: return FormattingMode.POLISHED
        return FormattingMode.values().firstOrNull { it.raw == raw } ?: FormattingMode.POLISHED
    }

    /**
     * These strings are the persisted key names, so renaming one makes its stored value
     * unreadable.
     */
    private companion object {
        const val KEY_MODE = "formattingMode"
        const val KEY_HUD = "recordingHudEnabled"
        const val KEY_COMMAND_BAR = "showCommandBar"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_LEARN = "learnFromEdits"
        const val KEY_CONTEXT_AWARE = "contextAwareFormatting"
        const val KEY_AUTO_APPLY = "autoApplyTransform"
        const val KEY_LANGUAGES = "dictationLanguageIds"
        const val KEY_INSIGHTS_GUIDE = "insightsGuideDismissed"
    }
}

/*
 * Holds user settings as observable StateFlows. Each flow is seeded once from Prefs when the store
 * is built, and its setter writes it back. Booleans are stored as "true"/"false" text, the mode as
 * its raw value and the languages as a JSON array string. Setters update the flow before
 * persisting, so collectors see the new value at once. insightsGuideDismissed bypasses the flows
 * and reads Prefs on every access.
 */
package ai.sysalia.windows.data

import com.telrivio.core.DictationLanguages
import com.telrivio.core.FormattingMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/** User settings backed by [Prefs]. The feature toggles default to on. */
class SettingsStore(private val prefs: Prefs) {

    private val _mode = MutableStateFlow(loadMode())
    val mode: StateFlow<FormattingMode> = _mode.asStateFlow()

    /**
     * toBooleanStrictOrNull accepts only exactly "true" or "false". An absent key or any other
     * text, such as "TRUE" or "1", falls back to on, and every toggle below follows this rule.
     */
    private val _hudEnabled = MutableStateFlow(prefs.get(KEY_HUD)?.toBooleanStrictOrNull() ?: true)
    val hudEnabled: StateFlow<Boolean> = _hudEnabled.asStateFlow()

    private val _livePreview =
        MutableStateFlow(prefs.get(KEY_LIVE_PREVIEW)?.toBooleanStrictOrNull() ?: true)
    val livePreview: StateFlow<Boolean> = _livePreview.asStateFlow()

    private val _showCommandBar =
        MutableStateFlow(prefs.get(KEY_COMMAND_BAR)?.toBooleanStrictOrNull() ?: true)
    val showCommandBar: StateFlow<Boolean> = _showCommandBar.asStateFlow()

    private val _appearance = MutableStateFlow(Appearance.fromRaw(prefs.get(KEY_APPEARANCE)))
    val appearance: StateFlow<Appearance> = _appearance.asStateFlow()

    private val _learnFromEdits =
        MutableStateFlow(prefs.get(KEY_LEARN)?.toBooleanStrictOrNull() ?: true)

    /** Whether terms are learned from the user's edits. Defaults to on. */
    val learnFromEdits: StateFlow<Boolean> = _learnFromEdits.asStateFlow()

    private val _aiTermProposer =
        MutableStateFlow(prefs.get(KEY_AI_TERM_PROPOSER)?.toBooleanStrictOrNull() ?: true)
    val aiTermProposer: StateFlow<Boolean> = _aiTermProposer.asStateFlow()

    private val _contextAwareFormatting =
        MutableStateFlow(prefs.get(KEY_CONTEXT_AWARE)?.toBooleanStrictOrNull() ?: true)
    val contextAwareFormatting: StateFlow<Boolean> = _contextAwareFormatting.asStateFlow()

    /**
     * An absent key yields an empty string, and setAutoApplyTransform stores whatever id it
     * receives verbatim.
     */
    private val _autoApplyTransform = MutableStateFlow(prefs.get(KEY_AUTO_APPLY) ?: "")
    val autoApplyTransform: StateFlow<String> = _autoApplyTransform.asStateFlow()

    /** The user's dictation language ids, persisted as a JSON array. Falls back to the default
     * dictation language when nothing usable is stored.
     */
    private val _dictationLanguageIds = MutableStateFlow(loadDictationLanguageIds())
    val dictationLanguageIds: StateFlow<List<String>> = _dictationLanguageIds.asStateFlow()

    /**
     * Fired when the dictation language set changes, except when the change comes from a sync.
     */
    var onDictationLanguagesChanged: ((List<String>) -> Unit)? = null

    val formattingMode: FormattingMode get() = _mode.value

    /**
     * StateFlow skips emitting a value equal to the current one, but the prefs write still happens
     * on every call.
     */
    fun setHudEnabled(enabled: Boolean) { _hudEnabled.value = enabled; prefs.put(KEY_HUD, enabled.toString()) }
    fun setLivePreview(enabled: Boolean) { _livePreview.value = enabled; prefs.put(KEY_LIVE_PREVIEW, enabled.toString()) }
    fun setShowCommandBar(show: Boolean) { _showCommandBar.value = show; prefs.put(KEY_COMMAND_BAR, show.toString()) }
    fun setAppearance(appearance: Appearance) { _appearance.value = appearance; prefs.put(KEY_APPEARANCE, appearance.name) }
    fun setLearnFromEdits(enabled: Boolean) { _learnFromEdits.value = enabled; prefs.put(KEY_LEARN, enabled.toString()) }
    fun setAiTermProposer(enabled: Boolean) { _aiTermProposer.value = enabled; prefs.put(KEY_AI_TERM_PROPOSER, enabled.toString()) }
    fun setContextAwareFormatting(enabled: Boolean) { _contextAwareFormatting.value = enabled; prefs.put(KEY_CONTEXT_AWARE, enabled.toString()) }
    fun setAutoApplyTransform(id: String) { _autoApplyTransform.value = id; prefs.put(KEY_AUTO_APPLY, id) }

    /** Sets the dictation language ids; an empty list falls back to the default language. Nothing
     * happens when the set is unchanged. With `fromSync = true` the set is persisted WITHOUT firing
     * [onDictationLanguagesChanged], so a set received from a sync isn't sent back out again. */
    fun setDictationLanguageIds(ids: List<String>, fromSync: Boolean = false) {
        // Example: passing emptyList() becomes the list holding only the default id, which returns
        // early if that is already current.
        val next = ids.ifEmpty { listOf(DictationLanguages.default.id) }
        // Lists are compared by equality, so the same ids in another order count as a change and
        // are persisted and announced.
        if (next == _dictationLanguageIds.value) return
        _dictationLanguageIds.value = next
        prefs.put(KEY_LANGUAGES, JSONArray(next).toString())
        // The listener runs after both the flow and prefs are updated, so reading the store back
        // inside it sees the new list.
        if (!fromSync) onDictationLanguagesChanged?.invoke(next)
    }

    private fun loadDictationLanguageIds(): List<String> {
        val raw = prefs.get(KEY_LANGUAGES) ?: return listOf(DictationLanguages.default.id)
        // Malformed JSON makes runCatching yield an empty list, and blank entries are dropped. A
        // stored [] or [" "] therefore also ends at the default id below.
        val fromJson = runCatching {
            val array = JSONArray(raw)
            buildList { repeat(array.length()) { i -> array.optString(i, null)?.let(::add) } }
                .filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
        return fromJson.ifEmpty { listOf(DictationLanguages.default.id) }
    }

    /**
     * Each get reads Prefs and defaults to false when the value is absent or not strictly
     * "true"/"false"; changes are not observable.
     */
    var insightsGuideDismissed: Boolean
        get() = prefs.get(KEY_INSIGHTS_GUIDE)?.toBooleanStrictOrNull() ?: false
        set(value) { prefs.put(KEY_INSIGHTS_GUIDE, value.toString()) }

    fun setMode(mode: FormattingMode) {
        _mode.value = mode
        prefs.put(KEY_MODE, mode.raw)
    }

    fun cycleMode(): FormattingMode {
        val values = FormattingMode.values()
        // The index wraps: from the last constant, (lastIndex + 1) % size is 0, so the cycle
        // returns to the first. _mode only ever holds a FormattingMode, so indexOf never yields
        // -1.
        val next = values[(values.indexOf(_mode.value) + 1) % values.size]
        setMode(next)
        return next
    }

    /**
     * Matches stored text against each constant's raw, the field setMode writes. A missing key or
     * unknown raw yields POLISHED.
     */
    private fun loadMode(): FormattingMode =
        prefs.get(KEY_MODE)?.let { raw -> FormattingMode.values().firstOrNull { it.raw == raw } }
            ?: FormattingMode.POLISHED

    /**
     * These are the Prefs keys of saved data. Renaming one strands existing values, and that
     * setting reverts to its default.
     */
    private companion object {
        const val KEY_MODE = "formattingMode"
        const val KEY_HUD = "recordingHudEnabled"
        const val KEY_LIVE_PREVIEW = "livePreviewEnabled"
        const val KEY_COMMAND_BAR = "showCommandBar"
        const val KEY_APPEARANCE = "appearance"
        const val KEY_LEARN = "learnFromEdits"
        const val KEY_AI_TERM_PROPOSER = "aiTermProposer"
        const val KEY_CONTEXT_AWARE = "contextAwareFormatting"
        const val KEY_AUTO_APPLY = "autoApplyTransform"
        const val KEY_LANGUAGES = "dictationLanguageIds"
        const val KEY_INSIGHTS_GUIDE = "insightsGuideDismissed"
    }
}

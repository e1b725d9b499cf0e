package ai.sysalia.windows.app

import ai.sysalia.windows.settings.ShortcutSettings

import kotlinx.coroutines.flow.drop

/**
 * Runs until the chords flow completes or the caller is cancelled; each later chord change goes to
 * ShortcutChordCollector.
 */
class ShortcutChordsJob(
    private val shortcuts: ShortcutSettings,
    private val controller: AppController,
) {
    suspend fun run() {
        // drop(1): skip the current value emitted on collect; only later changes are handled.
        shortcuts.chords.drop(1).collect(ShortcutChordCollector(controller))
    }
}

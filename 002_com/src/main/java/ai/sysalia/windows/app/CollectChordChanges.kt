/*
 * drop(1) skips the first emitted chords, so only later changes reach the collector that
 * re-registers them.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.settings.ShortcutSettings

import kotlinx.coroutines.flow.drop

/** Re-registers the shortcuts whenever the chords change, skipping the current value. */
internal suspend fun collectChordChanges(shortcuts: ShortcutSettings, controller: AppController) {
    shortcuts.chords
        .drop(1)
        .collect(ChordReregisterCollector(controller))
}

package ai.sysalia.windows.app

import ai.sysalia.windows.settings.ShortcutChords
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-registers shortcuts each time new chord settings are emitted.
 */
private class ShortcutCollector(
    private val controller: AppController,
) : FlowCollector<ShortcutChords> {
    override suspend fun emit(value: ShortcutChords) {
        controller.reregister(value)
    }
}

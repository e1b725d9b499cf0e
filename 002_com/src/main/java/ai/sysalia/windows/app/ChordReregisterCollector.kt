/*
 * A flow collector that re-registers the shortcuts through the controller for every chord set it
 * receives.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.settings.ShortcutChords

import kotlinx.coroutines.flow.FlowCollector

internal class ChordReregisterCollector(
    private val controller: AppController,
) : FlowCollector<ShortcutChords> {
    override suspend fun emit(value: ShortcutChords) {
        controller.reregister(value)
    }
}

/*
 * Writes each emitted level into Compose state, clamped to 0..1; for example, 1.4 is stored as 1.
 */
package ai.sysalia.windows.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LevelCollector(private val latestLevel: MutableState<Float>) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        latestLevel.value = value.coerceIn(0f, 1f)
    }
}

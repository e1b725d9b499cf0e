/*
 * Mirrors a StateFlow's levels into Compose state through LevelCollector; it suspends until the
 * calling coroutine is cancelled.
 */
package ai.sysalia.windows.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.StateFlow

private suspend fun StateFlow<Float>.collectLevel(latestLevel: MutableState<Float>) {
        collect(LevelCollector(latestLevel))
    }

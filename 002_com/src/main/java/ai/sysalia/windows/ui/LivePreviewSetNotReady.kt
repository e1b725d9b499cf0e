/*
 * Effect disposal handle that sets LivePreviewSurface not ready when disposed.
 */
package ai.sysalia.windows.ui

import androidx.compose.runtime.DisposableEffectResult

class LivePreviewSetNotReady : DisposableEffectResult {
    override fun dispose() {
        LivePreviewSurface.setReady(false)
    }
}

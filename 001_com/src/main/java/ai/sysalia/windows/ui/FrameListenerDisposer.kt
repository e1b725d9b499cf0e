package ai.sysalia.windows.ui

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Frame
import java.awt.event.WindowStateListener

/**
 * Removes listener from frame when the effect leaves composition.
 */
private class FrameListenerDisposer(
    private val frame: Frame?,
    private val listener: WindowStateListener,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null frame, dispose does nothing.
        frame?.removeWindowStateListener(listener)
    }
}

/*
 * Effect disposal handle that marks its native window hidden on LivePreviewSurface.
 */
package ai.sysalia.windows.ui

import androidx.compose.runtime.DisposableEffectResult

class LivePreviewHideOnDispose(
    private val nativeWindow: LivePreviewNativeWindow,
) : DisposableEffectResult {
    override fun dispose() {
        LivePreviewSurface.markHidden(nativeWindow)
    }
}

/*
 * Ends a Compose disposable effect by detaching the window listener and clearing the published
 * anchor.
 */
package ai.sysalia.windows.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class RecordingHudDisposable(private val scope: FrameWindowScope, private val listener: PublishOnComponentEvent) : DisposableEffectResult {
            override fun dispose() {
                scope.window.removeComponentListener(listener)
                // The listener is already removed here, so no later window event can publish a
                // fresh anchor after this clears it.
                LivePreviewSurface.publishAnchor(null)
            }
        }

/*
 * Holds live-text state shared across threads. The anchor and failure flag are exposed as
 * read-only StateFlows. A single atomic record stores the natively shown window and the generation
 * it was shown under. markShowing and markHidden update that record. hideNative hides the recorded
 * window only when its generation still matches, running the hide on the AWT event thread. Outside
 * resetForTests, the failure flag only ever moves to true.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.util.Log
import java.awt.EventQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared surface state for live text: the published HUD anchor, a failure
 * flag, the natively shown window with its generation, and readiness.
 */
internal object LivePreviewSurface {
    private val _anchor = MutableStateFlow<HudAnchor?>(null)
    val anchor: StateFlow<HudAnchor?> = _anchor.asStateFlow()
    fun publishAnchor(anchor: HudAnchor?) {
        _anchor.value = anchor
    }

    private val _failed = MutableStateFlow(false)
    val failed: StateFlow<Boolean> = _failed.asStateFlow()
    fun markFailed() {
        _failed.value = true
    }

    private class Showing(
        val generation: Int,
        val window: LivePreviewNativeWindow,
    )

    private val showing = AtomicReference<Showing?>(null)

    fun markShowing(
        generation: Int,
        window: LivePreviewNativeWindow,
    ) {
        /**
         * An unchanged generation and window keeps the same instance, so a compareAndSet in
         * hideNative against an earlier snapshot still succeeds.
         */
        showing.updateAndGet { current ->
            if (current?.generation == generation && current.window === window) {
                current
            } else {
                Showing(generation, window)
            }
        }
    }

    fun markHidden(window: LivePreviewNativeWindow) {
        // Only the matching window is cleared; a record for another window is left in place.
        showing.updateAndGet { current ->
            if (current?.window === window) null else current
        }
    }

    @Volatile
    var isReady = false

    // JvmName: the JVM setter of isReady is already called setReady.
    @JvmName("updateReady")
    fun setReady(ready: Boolean) {
        isReady = ready
    }

    fun hideNative(generation: Int?) {
        val current = showing.get() ?: return
        // A null generation hides whatever is shown. A different generation means a newer show
        // replaced this one, so nothing is hidden.
        if (generation != null && current.generation != generation) return
        fun hide() {
            // The compare-and-set is against the snapshot taken before any invokeLater. If a new
            // record was stored meanwhile, the hide is skipped, and each record is hidden by at
            // most one caller.
            if (showing.compareAndSet(current, null)) {
                runCatching { current.window.hide() }
                    .onFailure { Log.w("preview", "live text panel native hide failed") }
            }
        }
        if (EventQueue.isDispatchThread()) {
            hide()
        } else {
            EventQueue.invokeLater { hide() }
        }
    }

    internal fun resetForTests() {
        _anchor.value = null
        _failed.value = false
        showing.set(null)
        isReady = false
    }
}

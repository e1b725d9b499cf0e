package ai.sysalia.windows.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapToggle(
    resizable: Boolean,
    onToggleMaximize: () -> Unit,
) {
    // Non-resizable windows detect no taps, so double taps never toggle maximize.
    if (!resizable) return
    // A double tap on the title bar toggles the maximized state.
    detectTapGestures(onDoubleTap = { onToggleMaximize() })
}

package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.BarTransformChoice
import ai.sysalia.windows.platform.WindowStyles
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls the cursor while the bar is live and toggles click-through so the bar is interactive
 * only when the cursor is over it. Once the cursor leaves the window after hovering, the
 * More / transform menus are closed and the transform choice is reset to Improve. When not
 * live, it makes the window interactive again a few times and returns. Only the cursor
 * region read runs on [Dispatchers.IO].
 */
internal suspend fun CoroutineScope.trackCommandBarCursor(
    liveState: Boolean,
    window: FrameWindowScope,
    curHeightDp: State<Int>,
    hovering: MutableState<Boolean>,
    moreOpen: MutableState<Boolean>,
    transformsOpen: MutableState<Boolean>,
    currentTransformChoice: MutableState<BarTransformChoice>,
) {
    if (!liveState) {
        // Not live: make the window interactive again, repeated with a short pause each time.
        repeat(4) {
            WindowStyles.setClickThrough(window.window, false)
            delay(120)
        }
        return@trackCommandBarCursor
    }
    // Starts click-through so clicks outside the bar reach whatever lies beneath until the cursor
    // arrives.
    WindowStyles.setClickThrough(window.window, true)
    while (isActive) {
        // Polls about every 50 ms until the scope is cancelled.
        delay(50)
        // Only the read moves to IO; the state writes below run back in the caller's context.
        val region = withContext(Dispatchers.IO) { readCursorRegion(window, curHeightDp) }
        // Latch hover once the cursor reaches the bar.
        if (!hovering.value && region.onBar) hovering.value = true
        // Reset hover and menus once the cursor is outside the window.
        if (hovering.value && !region.inWindow) {
            hovering.value = false
            moreOpen.value = false
            transformsOpen.value = false
            currentTransformChoice.value = BarTransformChoice.Improve
        }
        // Before hover latches only the bar is interactive; after, the whole window stays
        // interactive until the cursor leaves it.
        val interactive = if (hovering.value) region.inWindow else region.onBar
        WindowStyles.setClickThrough(window.window, !interactive)
    }
}

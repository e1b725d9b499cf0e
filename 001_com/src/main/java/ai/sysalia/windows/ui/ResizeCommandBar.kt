package ai.sysalia.windows.ui

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

/**
 * Resizes the command bar keeping its bottom-centre anchored: a width change
 * shifts `x` by half the delta, a height change shifts `y` by the full delta.
 */
internal fun resizeCommandBar(size: CommandBarWindowSizing.Size, windowState: WindowState) {
    val target = DpSize(size.width.dp, size.height.dp)
    (windowState.position as? WindowPosition.Absolute)?.let { pos ->
        val dh = target.height - windowState.size.height
        val dw = target.width - windowState.size.width
        // Growing from 400dp to 600dp wide moves x left by 100dp, so the centre stays put.
        windowState.position = WindowPosition.Absolute(pos.x - dw / 2, pos.y - dh)
    }
    // Assigned after the shift because the deltas read the old size.
    windowState.size = target
}

package ai.sysalia.windows.ui

import ai.sysalia.windows.platform.CursorWatch
import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope

/** Where the cursor is relative to the command bar window, at the window's current dp height. */
internal fun readCursorRegion(window: FrameWindowScope, curHeightDp: State<Int>): CursorWatch.Region =
    CursorWatch.cursorRegion(window.window, curHeightDp.value)

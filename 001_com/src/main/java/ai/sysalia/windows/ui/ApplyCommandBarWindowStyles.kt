package ai.sysalia.windows.ui

import ai.sysalia.windows.platform.WindowGlass
import ai.sysalia.windows.platform.WindowStyles
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

/** Makes the command bar window non-activating and, when [transparent], applies glass
 *  and records in [glassEngaged] whether it took effect. */
internal fun FrameWindowScope.applyCommandBarWindowStyles(
    transparent: Boolean,
    glassEngaged: MutableState<Boolean>,
) {
    // Runs whatever [transparent] is; only the glass step is conditional.
    WindowStyles.makeNonActivating(window)
    if (transparent) {
        val ok = WindowGlass.apply(window, true)
        // A failed apply leaves this false; when not transparent it is left untouched.
        glassEngaged.value = ok
    }
}

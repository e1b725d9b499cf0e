/*
 * Gets a fresh copy of the selection in the command's source window without blocking the caller.
 * It reuses readSelectedText, so UIA failures become null.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.platform.UiaTextReader
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-reads the text currently selected in the window the command came from.
 * Returns null when there is no source window, UIA reads nothing or only
 * blank text, or the reader throws.
 */
internal suspend fun rereadSourceSelection(
    commandSourceHwnd: MutableState<Long?>,
    uiaReader: UiaTextReader,
): String? {
    val hwnd = commandSourceHwnd.value ?: return null
    // The UIA read blocks, so it runs on the IO dispatcher. Trimming then happens back on the
    // caller's context, so "  hi " becomes "hi".
    return withContext(Dispatchers.IO) { readSelectedText(uiaReader, hwnd) }
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}

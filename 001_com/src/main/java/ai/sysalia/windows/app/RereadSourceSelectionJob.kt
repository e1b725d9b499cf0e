package ai.sysalia.windows.app

import ai.sysalia.windows.platform.UiaTextReader

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * commandSourceHwnd is read once when run starts; only the UIA read runs on Dispatchers.IO, and
 * trimming happens back on the caller's context.
 */
class RereadSourceSelectionJob(
    private val commandSourceHwnd: MutableState<Long?>,
    private val uiaReader: UiaTextReader,
) {
    /** The live re-read — null when there is no source window, the read fails, or the selection is blank. */
    suspend fun run(): String? = commandSourceHwnd.value?.let { hwnd ->
        withContext(Dispatchers.IO) {
            // Any failure of the read yields null instead of propagating.
            runCatching { uiaReader.selectedTextInWindow(hwnd) }.getOrNull()
        }?.trim()?.takeIf { it.isNotBlank() }
    }
}

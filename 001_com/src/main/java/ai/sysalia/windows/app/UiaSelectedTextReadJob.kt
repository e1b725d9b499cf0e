package ai.sysalia.windows.app

import ai.sysalia.windows.platform.UiaTextReader

/**
 * The result is returned untrimmed, so a blank selection passes through as is.
 */
class UiaSelectedTextReadJob(
    private val uiaReader: UiaTextReader,
    private val hwnd: Long,
) {
    /** Reads the selected text of the window [hwnd]; null when the read fails. */
    suspend fun run(): String? = runCatching { uiaReader.selectedTextInWindow(hwnd) }.getOrNull()
}

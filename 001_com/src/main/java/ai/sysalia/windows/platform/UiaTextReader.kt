package ai.sysalia.windows.platform

import kotlinx.coroutines.runBlocking

/**
 * Focused-text access for the app, on the User32 calls the platform package already binds: the
 * foreground window, and the text selected in a given window, copied out through [SelectionReader]
 * after that window is given the foreground again.
 *
 * No UI Automation is used, so a focused control's value and role are not readable: [reader]
 * reports the focused window with no value (null) and an empty role, which leaves the
 * destination value empty and opens no edit-observation window.
 */
class UiaTextReader {

    private val selection = SelectionReader()

    val reader: Reader = Reader()

    inner class Reader : FocusedTextReader {

        /** Raw handle of the foreground window, or null when there is none or the call fails. */
        fun foregroundWindow(): Long? = selection.currentForeground()

        /**
         * Restores [hwnd] to the foreground and copies its selection. Null when nothing is
         * selected, or when the copy came from another window.
         */
        suspend fun readSelection(hwnd: Long): String? {
            WindowStyles.setForegroundHwnd(hwnd)
            val result = selection.readSelection() ?: return null
            val source = result.foregroundHwnd
            return if (source == null || source == hwnd) result.text else null
        }

        override fun acquireFocused(): FocusedTextReader.Handle? = foregroundWindow()?.let(::WindowHandle)

        override fun readValue(handle: FocusedTextReader.Handle): String? = null

        override fun readRole(handle: FocusedTextReader.Handle): String = ""

        // A window handle owns nothing to free.
        override fun release(handle: FocusedTextReader.Handle) = Unit
    }

    private data class WindowHandle(val hwnd: Long) : FocusedTextReader.Handle

    /** Blocking form of [Reader.readSelection]; callers run it on an IO thread. */
    fun selectedTextInWindow(hwnd: Long): String? = runBlocking { reader.readSelection(hwnd) }

    /** Called on quit. This reader holds no native session (no COM apartment), so nothing is released. */
    fun shutdown() = Unit
}

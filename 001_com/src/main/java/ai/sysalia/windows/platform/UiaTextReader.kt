package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlinx.coroutines.runBlocking

/**
 * Focused-text access for the app, on User32 calls bound through JNA: the foreground window, the
 * text selected in a given window, copied out through [SelectionReader] after that window is given
 * the foreground again, and the focused control of the foreground window.
 *
 * No UI Automation is used. [reader] finds the focused control through GetGUIThreadInfo, reads its
 * value with WM_GETTEXTLENGTH/WM_GETTEXT and derives its role from its window class: an Edit
 * control reads as "Edit", a RichEdit control as "Document", any other class as "" (not known).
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

        /** The focused control of the foreground window, or null when there is none or a call fails. */
        override fun acquireFocused(): FocusedTextReader.Handle? {
            foregroundWindow() ?: return null
            return runCatching {
                val info = WinUser.GUITHREADINFO()
                // Thread 0 asks for the foreground thread, the one that owns the foreground window.
                if (!User32Focus.INSTANCE.GetGUIThreadInfo(0, info)) return null
                info.hwndFocus?.let { WindowHandle(Pointer.nativeValue(it.pointer)) }
            }.getOrNull()
        }

        /** The control's text, or null when the calls fail. */
        override fun readValue(handle: FocusedTextReader.Handle): String? = runCatching {
            val hwnd = (handle as WindowHandle).hwnd()
            val length = User32Focus.INSTANCE.SendMessageW(hwnd, WM_GETTEXTLENGTH, WinDef.WPARAM(0), WinDef.LPARAM(0))
                .toInt()
            // The buffer holds the terminating NUL as well; WM_GETTEXT returns the characters copied.
            val buf = CharArray(length + 1)
            val n = User32Focus.INSTANCE.SendMessageW(hwnd, WM_GETTEXT, WinDef.WPARAM(buf.size.toLong()), buf).toInt()
            String(buf, 0, n.coerceIn(0, length))
        }.getOrNull()

        override fun readRole(handle: FocusedTextReader.Handle): String = runCatching {
            val buf = CharArray(CLASS_NAME_MAX)
            val n = User32Focus.INSTANCE.GetClassNameW((handle as WindowHandle).hwnd(), buf, buf.size)
            roleOf(String(buf, 0, n.coerceAtLeast(0)))
        }.getOrDefault("")

        // A window handle owns nothing to free.
        override fun release(handle: FocusedTextReader.Handle) = Unit
    }

    private data class WindowHandle(val hwnd: Long) : FocusedTextReader.Handle {
        fun hwnd(): WinDef.HWND = WinDef.HWND(Pointer.createConstant(hwnd))
    }

    /** Blocking form of [Reader.readSelection]; callers run it on an IO thread. */
    fun selectedTextInWindow(hwnd: Long): String? = runBlocking { reader.readSelection(hwnd) }

    /** Called on quit. This reader holds no native session (no COM apartment), so nothing is released. */
    fun shutdown() = Unit

    private interface User32Focus : StdCallLibrary {
        fun GetGUIThreadInfo(idThread: Int, lpgui: WinUser.GUITHREADINFO): Boolean
        fun SendMessageW(hWnd: WinDef.HWND, msg: Int, wParam: WinDef.WPARAM, lParam: WinDef.LPARAM): WinDef.LRESULT
        fun SendMessageW(hWnd: WinDef.HWND, msg: Int, wParam: WinDef.WPARAM, lParam: CharArray): WinDef.LRESULT
        fun GetClassNameW(hWnd: WinDef.HWND, lpClassName: CharArray, nMaxCount: Int): Int

        companion object {
            /** A load failure is thrown on first access and caught by the callers' runCatching. */
            val INSTANCE: User32Focus =
                Native.load("user32", User32Focus::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        const val WM_GETTEXT = 0x000D
        const val WM_GETTEXTLENGTH = 0x000E
        const val CLASS_NAME_MAX = 256

        /**
         * The role DestinationContext.classify reads for a window class: the edit control
         * ("Edit", a field) and the rich edit controls ("RichEdit20W", "RICHEDIT50W", ...: a
         * document), as UI Automation names their control types.
         */
        fun roleOf(className: String): String = when {
            className.equals("Edit", ignoreCase = true) -> "Edit"
            className.startsWith("RichEdit", ignoreCase = true) -> "Document"
            else -> ""
        }
    }
}

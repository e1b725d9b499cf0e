/*
 * Builds a DestinationContext describing where dictated text will land. read() first resolves the
 * foreground window, then derives its lowercased exe name and its title from it, then borrows a
 * focused-element handle from the FocusedTextReader to read its role and value, and hands
 * everything to DestinationContext.classify. The handle is always released before classification.
 * The private JNA interfaces are used only by the helpers here, and each call is wrapped so that a
 * missing window or process yields empty strings rather than an exception.
 */
package ai.sysalia.windows.platform

import com.telrivio.core.DestinationContext
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Reads the foreground destination context: the foreground window's
 * exe + title (User32/Kernel32 via JNA) and, best-effort, the focused
 * element's role + value via [FocusedTextReader]. All reads are
 * synchronous; every failure degrades to "".
 */
class WindowsDestinationReader(private val reader: FocusedTextReader) {

    /**
     * When exe is empty, appName falls back to the title. For example, exe "" and title "Notes"
     * give appName "Notes" with processName "".
     */
    fun read(): DestinationContext {
        val hwnd = foregroundWindow()
        val exe = hwnd?.let { processExe(it) }.orEmpty()
        val title = hwnd?.let { windowTitle(it) }.orEmpty()

        var role = ""
        var value = ""
        // Each read is wrapped separately, so a failing readRole still lets readValue run, and
        // release runs in finally even when both reads throw.
        val handle = runCatching { reader.acquireFocused() }.getOrNull()
        if (handle != null) {
            try {
                role = runCatching { reader.readRole(handle) }.getOrDefault("")
                value = runCatching { reader.readValue(handle) }.getOrNull().orEmpty()
            } finally {
                runCatching { reader.release(handle) }
            }
        }

        return DestinationContext.classify(
            identifier = exe,
            appName = exe.ifEmpty { title },
            role = role,
            fieldText = value,
            windowTitle = title,
        )
    }

    private fun foregroundWindow(): HWND? =
        runCatching { User32Dest.INSTANCE.GetForegroundWindow() }.getOrNull()

    private fun windowTitle(hwnd: HWND): String? = runCatching {
        val buf = CharArray(WINDOW_TITLE_MAX)
        // Win32 copies at most nMaxCount-1 characters, so titles longer than 511 characters are
        // cut off.
        val n = User32Dest.INSTANCE.GetWindowTextW(hwnd, buf, buf.size)
        if (n <= 0) "" else String(buf, 0, n).trim()
    }.getOrDefault("")

    private fun processExe(hwnd: HWND): String = runCatching {
        val pidRef = IntByReference()
        User32Dest.INSTANCE.GetWindowThreadProcessId(hwnd, pidRef)
        val pid = pidRef.value
        // These returns exit processExe itself, because runCatching is inline.
        if (pid == 0) return ""
        val handle = Kernel32Dest.INSTANCE.OpenProcess(
            PROCESS_QUERY_LIMITED_INFORMATION, false, pid,
        ) ?: return ""
        try {
            val buf = CharArray(PATH_MAX)
            // On input this holds the buffer capacity in characters; on success it holds the
            // number of characters written.
            val size = IntByReference(buf.size)
            if (!Kernel32Dest.INSTANCE.QueryFullProcessImageNameW(handle, 0, buf, size) || size.value <= 0) {
                return ""
            }
            val full = String(buf, 0, size.value)
            // Rule keys are bare exe names: strip any path prefix and
            // lowercase the result.
            full.substringAfterLast('\\').substringAfterLast('/').lowercase()
        } finally {
            // Runs on the early return as well, so the process handle never leaks.
            Kernel32Dest.INSTANCE.CloseHandle(handle)
        }
    }.getOrDefault("")

    private interface User32Dest : StdCallLibrary {
        fun GetForegroundWindow(): HWND?
        fun GetWindowTextW(hWnd: HWND, lpString: CharArray, nMaxCount: Int): Int
        fun GetWindowThreadProcessId(hWnd: HWND, lpdwProcessId: IntByReference): Int

        companion object {
            /**
             * A load failure is thrown on first access and caught by the callers' runCatching.
             */
            val INSTANCE: User32Dest =
                Native.load("user32", User32Dest::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private interface Kernel32Dest : StdCallLibrary {
        fun OpenProcess(dwDesiredAccess: Int, bInheritHandle: Boolean, dwProcessId: Int): HANDLE?
        fun QueryFullProcessImageNameW(
            hProcess: HANDLE,
            dwFlags: Int,
            lpExeName: CharArray,
            lpdwSize: IntByReference,
        ): Boolean

        fun CloseHandle(hObject: HANDLE): Boolean

        companion object {
            val INSTANCE: Kernel32Dest =
                Native.load("kernel32", Kernel32Dest::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        /** Minimum-rights process query access right for OpenProcess. */
        const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000
        /**
         * This is the buffer length in characters, not bytes.
         */
        const val PATH_MAX = 1024
        const val WINDOW_TITLE_MAX = 512
    }
}

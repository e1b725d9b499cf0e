package ai.sysalia.windows.platform

import androidx.compose.runtime.internal.StabilityInferred
import com.telrivio.core.DestinationContext
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Captures the foreground window's process exe + window title (Win32) and the focused
 * element's role and value (through [FocusedTextReader]), then classifies them to a
 * [DestinationContext].
 *
 * Best-effort and never throws: any field it can't read degrades to an empty string.
 */
@StabilityInferred(parameters = 0)
class WindowsDestinationReader(
    private val reader: FocusedTextReader
) {

    fun read(): DestinationContext {
        val fg = foregroundWindow()
        val exe = fg?.let { processExe(it) }.orEmpty()
        val title = fg?.let { windowTitle(it) }.orEmpty()

        var role = ""
        var value = ""
        // If acquiring the focused element fails, role and value stay "". Once acquired, the
        // handle is released in finally even when a read throws.
        runCatching { reader.acquireFocused() }.getOrNull()?.let { handle ->
            try {
                role = runCatching { reader.readRole(handle) }.getOrDefault("")
                value = runCatching { reader.readValue(handle) }.getOrNull().orEmpty()
            } finally {
                runCatching { reader.release(handle) }
            }
        }

        // appName is empty only when both the exe and the title are unreadable.
        val appName = exe.ifEmpty { title }
        return DestinationContext.classify(
            appBundleId = exe,      // process exe basename (e.g. "chrome.exe")
            appName = appName,      // exe, or the window title when the exe is unknown
            axRole = role,          // focused element's role
            fieldValue = value,     // focused element's current text (may be "")
            windowTitle = title
        )
    }

    private fun foregroundWindow(): WinDef.HWND? =
        runCatching { User32Dest.INSTANCE.GetForegroundWindow() }.getOrNull()

    private fun windowTitle(hwnd: WinDef.HWND): String? = runCatching {
        val buf = CharArray(WINDOW_TITLE_MAX)
        // n counts the chars copied without the terminator, so titles longer than 511 chars come
        // back truncated.
        val n = User32Dest.INSTANCE.GetWindowTextW(hwnd, buf, buf.size)
        if (n <= 0) "" else String(buf, 0, n).trim()
    }.getOrDefault("")

    /** Foreground process executable basename ("chrome.exe"), or "" if unreadable. */
    private fun processExe(hwnd: WinDef.HWND): String {
        return runCatching {
            val pidRef = IntByReference()
            User32Dest.INSTANCE.GetWindowThreadProcessId(hwnd, pidRef)
            val pid = pidRef.value
            // A zero pid means the owning process couldn't be determined, so there is nothing to
            // open.
            if (pid == 0) return ""
            // Limited-information access is the smallest right the image-name query needs. A null
            // handle, such as on access denied, yields "".
            val hProcess = Kernel32Dest.INSTANCE.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, pid)
                ?: return ""
            try {
                val buf = CharArray(PATH_MAX)
                // In, this is the buffer capacity in chars. Out, it is the count written without
                // the terminator, which is why it bounds the String below.
                val sizeRef = IntByReference(buf.size)
                val ok = Kernel32Dest.INSTANCE.QueryFullProcessImageNameW(hProcess, 0, buf, sizeRef)
                // These returns leave processExe directly because runCatching is inline, and
                // finally still closes the handle.
                if (!ok || sizeRef.value <= 0) return ""
                val full = String(buf, 0, sizeRef.value)
                // Basename: substring after the last separator, lower-cased.
                full.substringAfterLast('\\').substringAfterLast('/').lowercase()
            } finally {
                Kernel32Dest.INSTANCE.CloseHandle(hProcess)
            }
        }.getOrDefault("")
    }

    /** Foreground-window Win32 functions. */
    private interface User32Dest : StdCallLibrary {
        fun GetForegroundWindow(): WinDef.HWND?

        fun GetWindowTextW(hWnd: WinDef.HWND, lpString: CharArray, nMaxCount: Int): Int

        fun GetWindowThreadProcessId(hWnd: WinDef.HWND, lpdwProcessId: IntByReference): Int

        companion object {
            val INSTANCE: User32Dest =
                Native.load("user32", User32Dest::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private interface Kernel32Dest : StdCallLibrary {
        fun OpenProcess(dwDesiredAccess: Int, bInheritHandle: Boolean, dwProcessId: Int): WinNT.HANDLE?

        fun QueryFullProcessImageNameW(
            hProcess: WinNT.HANDLE,
            dwFlags: Int,
            lpExeName: CharArray,
            lpdwSize: IntByReference
        ): Boolean

        fun CloseHandle(hObject: WinNT.HANDLE): Boolean

        companion object {
            val INSTANCE: Kernel32Dest =
                Native.load("kernel32", Kernel32Dest::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private companion object {
        const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000
        const val PATH_MAX = 1024
        const val WINDOW_TITLE_MAX = 512
    }
}

package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Identifies whether the current foreground window belongs to a Windows
 * shell overlay we should refuse to capture against — `SearchHost.exe`
 * and friends. Failures fall through to "not a shell overlay".
 */
object ShellOverlayProbe {

    /** Process executable basenames (lower-case, no path). Membership
     *  check only; order doesn't matter. */
    private val SHELL_OVERLAY_EXES: Set<String> = setOf(
        "searchhost.exe",
        "searchapp.exe",
        "searchui.exe",
        "startmenuexperiencehost.exe",
        "shellexperiencehost.exe",
    )

    /** True when the foreground window's owning process is a known
     *  Windows shell overlay. The detection runs against
     *  `GetForegroundWindow() → GetWindowThreadProcessId() →
     *  OpenProcess + QueryFullProcessImageName`. Any failure
     *  (process not accessible, API misfire) returns `false`. */
    fun foregroundIsShellOverlay(): Boolean {
        // Every early `return false` inside this inline lambda leaves the function directly. Any
        // throw, including a native library failing to load, also ends as false.
        return runCatching {
            // Only meaningful on Windows.
            val os = System.getProperty("os.name").orEmpty()
            // Checked before U32 or K32 is touched, so non-Windows hosts never load the native
            // libraries.
            if (!os.startsWith("Windows")) return false

            val hwnd = U32.INSTANCE.GetForegroundWindow() ?: return false
            val pidRef = IntByReference()
            U32.INSTANCE.GetWindowThreadProcessId(hwnd, pidRef)
            // A pid of 0 means the window could not be mapped to a process.
            if (pidRef.value == 0) return false

            // Limited-information access is enough for QueryFullProcessImageNameW and is granted
            // for more processes than full query rights.
            val hProc = K32.INSTANCE.OpenProcess(
                PROCESS_QUERY_LIMITED_INFORMATION,
                false,
                pidRef.value,
            ) ?: return false
            // The handle is closed on every path after a successful open, including the early
            // return below.
            try {
                val buf = CharArray(1024) // 1024 wchars.
                // In/out parameter: capacity on input, characters written on output. A path longer
                // than 1024 chars makes the call fail, giving false.
                val size = IntByReference(buf.size)
                val ok = K32.INSTANCE.QueryFullProcessImageNameW(
                    hProc, 0, buf, size,
                )
                if (!ok || size.value <= 0) return false
                val fullPath = String(buf, 0, size.value)
                // Strips either separator and lowercases to match the lower-case set.
                val basename = fullPath
                    .substringAfterLast('\\')
                    .substringAfterLast('/')
                    .lowercase()
                basename in SHELL_OVERLAY_EXES
            } finally {
                K32.INSTANCE.CloseHandle(hProc)
            }
        }.getOrDefault(false)
    }

    // ----- JNA declarations -----

    private const val PROCESS_QUERY_LIMITED_INFORMATION: Int = 0x1000

    private interface U32 : StdCallLibrary {
        fun GetForegroundWindow(): WinDef.HWND?
        fun GetWindowThreadProcessId(hwnd: WinDef.HWND, pid: IntByReference): Int

        companion object {
            val INSTANCE: U32 =
                Native.load("user32", U32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    private interface K32 : StdCallLibrary {
        fun OpenProcess(access: Int, inherit: Boolean, pid: Int): WinNT.HANDLE?
        fun QueryFullProcessImageNameW(
            hProcess: WinNT.HANDLE,
            flags: Int,
            exeName: CharArray,
            size: IntByReference,
        ): Boolean
        fun CloseHandle(handle: WinNT.HANDLE): Boolean

        companion object {
            val INSTANCE: K32 =
                Native.load("kernel32", K32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

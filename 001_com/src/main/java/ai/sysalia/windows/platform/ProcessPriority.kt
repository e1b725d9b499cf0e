package ai.sysalia.windows.platform

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef

/** Raises the process priority class at startup on Windows. */
object ProcessPriority {
    private const val ABOVE_NORMAL_PRIORITY_CLASS = 0x00008000L

    /**
     * Raise this process to ABOVE_NORMAL. Best-effort: failures are ignored, and it does
     * nothing off Windows.
     */
    fun raiseForStartup() {
        // JNA's Kernel32 is only loaded on Windows, so other platforms return before touching it.
        if (!Platform.isWindows()) return
        runCatching {
            val k32 = Kernel32.INSTANCE
            // A refused call, whether a false result or a thrown error, is ignored, and the
            // process keeps its current priority class.
            k32.SetPriorityClass(k32.GetCurrentProcess(), WinDef.DWORD(ABOVE_NORMAL_PRIORITY_CLASS))
        }
    }
}

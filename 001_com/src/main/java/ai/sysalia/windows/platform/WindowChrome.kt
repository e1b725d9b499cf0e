package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * A **dark or light + rounded-corner title bar** for a JVM window on Windows, applied via
 * DWM (JNA). The title bar is outside the Compose surface, so it can't be styled through
 * Compose itself.
 *
 * - **Dark caption** (`DWMWA_USE_IMMERSIVE_DARK_MODE`, attr 20, else pre-20H1 attr 19):
 *   switched on or off to follow the app's theme.
 * - **Rounded corners** (`DWMWA_WINDOW_CORNER_PREFERENCE`, attr 33).
 *
 * Everything here is best-effort: any failure (missing `dwmapi`, an attribute not supported
 * on this Windows build) is caught and logged, leaving the window functional, merely unstyled.
 * The window needs a native `HWND` (derived from the component pointer).
 */
object WindowChrome {
    /**
     * Apply the title bar style to [window], following the app's [dark] flag.
     *
     * The dark-mode attribute is set to match [dark] (on or off), and the rounded corner
     * preference is applied unconditionally. Best-effort throughout.
     */
    fun apply(window: Window, dark: Boolean) {
        // Dwmapi.INSTANCE loads on first access inside this block, so a missing dwmapi is caught
        // and logged here too.
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val dwm = Dwmapi.INSTANCE
            // 1 turns dark mode on and 0 off. The trailing 4 is the attribute size in bytes.
            val darkMode = IntByReference(if (dark) 1 else 0)
            // Try the 20H1+ attribute (20); fall back to the pre-20H1 number (19) if the
            // first return is non-zero on this Windows build.
            if (dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, darkMode, 4) != 0) {
                // The fallback's return code is ignored, and a non-zero result is not logged.
                dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1, darkMode, 4)
            }
            val round = IntByReference(DWMWCP_ROUND)
            // Only thrown errors reach onFailure. A non-zero return here leaves square corners
            // with no log entry.
            dwm.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE, round, 4)
        }.onFailure { System.err.println("window chrome (dark/rounded title bar) not applied: ${it.message}") }
    }

    /**
     * Round **only** [window]'s corners, leaving the title bar colors as the OS renders them.
     *
     * Sets [DWMWCP_ROUND] alone (no `DWMWA_USE_IMMERSIVE_DARK_MODE`). Best-effort.
     */
    fun roundCorners(window: Window) {
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            // The return code is not checked, so an unsupported build fails without any log.
            Dwmapi.INSTANCE.DwmSetWindowAttribute(
                hwnd,
                DWMWA_WINDOW_CORNER_PREFERENCE,
                IntByReference(DWMWCP_ROUND),
                4,
            )
        }.onFailure { System.err.println("window corner rounding not applied: ${it.message}") }
    }

    /** Minimal JNA binding to `dwmapi!DwmSetWindowAttribute` — the only call we need. */
    private interface Dwmapi : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, dwAttribute: Int, pvAttribute: IntByReference, cbAttribute: Int): Int

        companion object {
            /**
             * W32APIOptions.DEFAULT_OPTIONS selects the wide-character (Unicode) API mappings.
             */
            val INSTANCE: Dwmapi = Native.load("dwmapi", Dwmapi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }

    // DWM window attributes.
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1 = 19
    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33

    // DWM_WINDOW_CORNER_PREFERENCE values.
    private const val DWMWCP_ROUND = 2                            // rounded corners
}

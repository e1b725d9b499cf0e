package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * HUD focus handling.
 *
 * We never raise/activate/take-focus. The markers are applied on two sides:
 *   - Java side : focusableWindowState = false.
 *   - Win32     : WS_EX_NOACTIVATE | WS_EX_TOOLWINDOW | WS_EX_TOPMOST.
 *
 * NOACTIVATE is what stops the HUD from stealing keyboard focus from whatever the
 * user is typing into when it appears.
 */
object WindowStyles {

    /**
     * Negative index that selects the extended window style, not the basic style.
     */
    private const val GWL_EXSTYLE = -20
    private const val WS_EX_TOOLWINDOW = 0x00000080
    private const val WS_EX_TOPMOST = 0x00000008
    private const val WS_EX_TRANSPARENT = 0x00000020
    private const val WS_EX_NOACTIVATE = 0x08000000
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020

    /**
     * Mark [window] non-activating. Call once after the window's native handle exists.
     */
    fun makeNonActivating(window: Window) {
        // Kept separate so the Win32 styling is still attempted if the AWT setter fails.
        runCatching { window.focusableWindowState = false }
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            // Read-modify-write: existing extended bits are kept and only the three flags are ORed
            // in. Calling this again is harmless.
            val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            user32.SetWindowLong(
                hwnd,
                GWL_EXSTYLE,
                current or WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TOPMOST,
            )
            // Re-assert HWND_TOPMOST so the HUD is placed above other topmost windows; the
            // SetWindowPos call is what re-orders in the z-stack, and FRAMECHANGED makes the new
            // extended style take effect. NOACTIVATE keeps this from taking focus.
            val reorder = user32.SetWindowPos(
                hwnd, HWND_TOPMOST,
                0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE or SWP_FRAMECHANGED,
            )
            // A false return is only logged. The extended style written above stays in place.
            if (!reorder) System.err.println("HUD SetWindowPos(topmost) returned false; HUD z-order may be off")
        }.onFailure { System.err.println("HUD non-activating styling failed (focus may be affected): ${it.message}") }
    }

    /**
     * Put [window] back at the top of the topmost z-band without activating it.
     */
    fun reassertTopmost(window: Window) {
        // No SWP_FRAMECHANGED because the style is not changed here. All failures are dropped
        // silently.
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            user32.SetWindowPos(hwnd, HWND_TOPMOST, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE)
        }
    }

    /**
     * The custom-input panel: a topmost tool window that is non-activating, so opening it never
     * steals focus. Mark topmost so it floats over other windows.
     */
    fun makeClickNonActivating(window: Window) {
        // Unlike makeNonActivating, focusableWindowState is left alone, so AWT can still give this
        // window focus once setForeground brings it forward.
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            // Start NOACTIVATE (don't take focus from the field we captured over).
            user32.SetWindowLong(hwnd, GWL_EXSTYLE, current or WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TOPMOST)
            val reorder = user32.SetWindowPos(hwnd, HWND_TOPMOST, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE or SWP_FRAMECHANGED)
            if (!reorder) System.err.println("Custom-input SetWindowPos(topmost) returned false; z-order may be off")
        }.onFailure { System.err.println("Custom-input non-activating styling failed: ${it.message}") }
    }

    /** True if [window] is currently the foreground window (so the user can type into us). */
    fun isForeground(window: Window): Boolean = runCatching {
        val hwnd = WinDef.HWND(Native.getComponentPointer(window))
        val fg = User32Ext.INSTANCE.GetForegroundWindow()
        // Compares raw pointer values. With no foreground window, fg is null and the result is
        // false.
        fg?.pointer == hwnd.pointer
    }.getOrDefault(false)

    /**
     * Ask Windows to make [window] the foreground window. No style changes.
     */
    fun setForeground(window: Window) {
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            // The Boolean result is not checked, so a refused foreground change goes unnoticed.
            User32Ext.INSTANCE.SetForegroundWindow(hwnd)
        }.onFailure { System.err.println("Custom-input SetForegroundWindow failed: ${it.message}") }
    }

    /** The topmost HWND constant (="HWND_TOPMOST" hwnd value -1). */
    private val HWND_TOPMOST = WinDef.HWND(Pointer.createConstant(-1))

    /**
     * Pure focus re-assert by raw window handle, with no style changes.
     */
    fun setForegroundHwnd(hwnd: Long) {
        runCatching {
            // The Long is wrapped as a handle with no validity check. A stale handle makes the
            // call fail without throwing.
            User32Ext.INSTANCE.SetForegroundWindow(WinDef.HWND(Pointer.createConstant(hwnd)))
        }.onFailure { System.err.println("Follow-up foreground restore failed: ${it.message}") }
    }

    /**
     * Make a window CLICK-THROUGH: add WS_EX_TRANSPARENT so mouse hits pass to whatever is under
     * it. Does NOT touch NOACTIVATE/topmost; only the pass-through bit. Reversible: call again with
     * false to remove it.
     */
    fun setClickThrough(window: Window, clickThrough: Boolean) {
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            val cur = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            // Only the 0x20 bit is toggled. SetWindowLong is skipped when the bit is already in
            // the requested state, so repeated calls cost one read.
            val next = if (clickThrough) cur or WS_EX_TRANSPARENT else cur and WS_EX_TRANSPARENT.inv()
            if (next != cur) user32.SetWindowLong(hwnd, GWL_EXSTYLE, next)
        }
    }

    // ---- JNA bindings for the user32 calls we need ----

    private interface User32Ext : StdCallLibrary {
        fun GetWindowLong(hWnd: WinDef.HWND, nIndex: Int): Int
        fun SetWindowLong(hWnd: WinDef.HWND, nIndex: Int, dwNewLong: Int): Int
        fun SetWindowPos(
            hWnd: WinDef.HWND,
            hWndInsertAfter: WinDef.HWND?,
            x: Int, y: Int, cx: Int, cy: Int,
            uFlags: Int,
        ): Boolean
        fun SetForegroundWindow(hWnd: WinDef.HWND): Boolean
        /**
         * Nullable because Windows returns NULL when no window is in the foreground.
         */
        fun GetForegroundWindow(): WinDef.HWND?

        companion object {
            // The options' function mapper adds the A or W suffix. That is how GetWindowLong and
            // SetWindowLong resolve, because user32 exports only the suffixed names.
            val INSTANCE: User32Ext =
                Native.load("user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

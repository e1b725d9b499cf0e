/*
 * Sets Win32 extended styles and z-order on AWT windows through a private JNA binding to user32,
 * so overlay windows stay topmost without taking keyboard focus. Each method gets the native
 * handle with Native.getComponentPointer and reads the extended style. It ORs in or masks out flag
 * bits, writes the result back, and usually calls SetWindowPos with HWND_TOPMOST so the change
 * takes effect. All native work runs inside runCatching, so a failure is logged to stderr, turned
 * into false or null, or dropped. The pure predicates check a style int, such as the one returned
 * by applyPassiveStyles or extendedStyle, without needing a window.
 */
package ai.sysalia.windows.platform

import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Win32 extended window style manipulation via JNA (windows actuals only).
 * Makes the HUD non-activating: it still paints topmost but never steals focus.
 */
object WindowStyles {
    /**
     * GWL_EXSTYLE is the index that picks the extended-style value for GetWindowLong and
     * SetWindowLong. Each WS_EX_* below is a single-bit mask: `or` sets it and `and inv()` clears
     * it.
     */
    private const val GWL_EXSTYLE = -20
    private const val WS_EX_TOPMOST = 0x00000008
    private const val WS_EX_TOOLWINDOW = 0x00000080
    private const val WS_EX_TRANSPARENT = 0x00000020
    private const val WS_EX_NOACTIVATE = 0x08000000
    private const val WS_EX_LAYERED = 0x00080000
    private const val WS_EX_APPWINDOW = 0x00040000
    /**
     * NOSIZE and NOMOVE make SetWindowPos ignore the zero position and size arguments, so only
     * z-order changes. FRAMECHANGED makes the window pick up style bits that were just written.
     */
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020

    // HWND_TOPMOST sentinel ((HWND)-1) for SetWindowPos.
    private val HWND_TOPMOST = HWND(com.sun.jna.Pointer.createConstant(-1))

    fun makeNonActivating(window: Window) {
        // This runs in its own runCatching, so the AWT focusability change and the native styling
        // succeed or fail independently.
        runCatching { window.setFocusableWindowState(false) }
        runCatching {
            val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            // Read-modify-write: OR keeps every existing extended bit. Nothing is cleared here,
            // unlike applyPassiveStyles, which also clears APPWINDOW.
            val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            user32.SetWindowLong(
                hwnd, GWL_EXSTYLE,
                current or WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TOPMOST
            )
            // Setting the style bit alone does not reorder the window. This call places it in the
            // topmost band.
            val ok = user32.SetWindowPos(
                hwnd, HWND_TOPMOST, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE or SWP_FRAMECHANGED
            )
            // A false return is only logged, while thrown exceptions go to onFailure. Neither
            // stops the caller.
            if (!ok) System.err.println(
                "HUD SetWindowPos(topmost) returned false; HUD z-order may be off"
            )
        }.onFailure {
            System.err.println("HUD non-activating styling failed (focus may be affected): ${it.message}")
        }
    }

    /**
     * Re-asserts HWND_TOPMOST on an already-visible window without resizing,
     * moving or activating it. SWP_NOACTIVATE keeps the foreground app's focus
     * untouched. Failures are ignored.
     */
    fun reassertTopmost(window: Window) {
        // There is no onFailure and the SetWindowPos result is discarded, so every failure is
        // silent. FRAMECHANGED is left out because no style bits change here.
        runCatching {
            val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
            User32Ext.INSTANCE.SetWindowPos(
                hwnd, HWND_TOPMOST, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE
            )
        }
    }

    /**
     * The custom-input HUD must RECEIVE mouse clicks while NOT stealing
     * keyboard focus. So: NOACTIVATE (never takes the keyboard) + TOPMOST,
     * deliberately WITHOUT WS_EX_TRANSPARENT — the pointer stays a hit target.
     */
    fun makeClickNonActivating(window: Window) {
        // Sets the same bits as makeNonActivating but leaves AWT focusability untouched.
        // setForeground can still give this window the keyboard when asked.
        runCatching {
            val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            // NOT TRANSPARENT (must hit-test), NOACTIVATE (no keyboard steal).
            user32.SetWindowLong(
                hwnd, GWL_EXSTYLE,
                current or WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TOPMOST
            )
            val ok = user32.SetWindowPos(
                hwnd, HWND_TOPMOST, 0, 0, 0, 0,
                SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE or SWP_FRAMECHANGED
            )
            if (!ok) System.err.println(
                "Custom-input SetWindowPos(topmost) returned false; z-order may be off"
            )
        }.onFailure {
            System.err.println("Custom-input non-activating styling failed: ${it.message}")
        }
    }

    /** True when [window] currently owns the foreground (has keyboard focus). */
    fun isForeground(window: Window): Boolean = runCatching {
        val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
        // Compares raw pointer values. A null foreground window gives false, and so does any
        // exception, through getOrDefault.
        User32Ext.INSTANCE.GetForegroundWindow()?.pointer == hwnd.pointer
    }.getOrDefault(false)

    /** Give [window] the foreground (keyboard focus). Best-effort: the OS may
     *  refuse foreground-lock-restricted requests. */
    fun setForeground(window: Window) {
        runCatching {
            val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
            // The Boolean result of SetForegroundWindow is discarded, so an OS refusal is not
            // reported. Only exceptions are logged.
            User32Ext.INSTANCE.SetForegroundWindow(hwnd)
        }.onFailure {
            System.err.println("Custom-input SetForegroundWindow failed: ${it.message}")
        }
    }

    /**
     * Restores foreground by raw HWND, for callers that have no `Window` to
     * pass. Equivalent to [setForeground].
     */
    fun setForegroundHwnd(hwnd: Long) {
        runCatching {
            // The numeric handle is wrapped as a constant pointer, so no Window or peer lookup
            // happens.
            User32Ext.INSTANCE.SetForegroundWindow(HWND(com.sun.jna.Pointer.createConstant(hwnd)))
        }.onFailure {
            System.err.println("Follow-up foreground restore failed: ${it.message}")
        }
    }

    /**
     * Toggle WS_EX_TRANSPARENT so the HUD is click-through (on) or hit-testable
     * (off). Failures are ignored.
     */
    fun setClickThrough(window: Window, clickThrough: Boolean) {
        runCatching {
            val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
            val user32 = User32Ext.INSTANCE
            val cur = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
            // For example, if cur has the TRANSPARENT bit set and clickThrough is false, `cur and
            // inv()` clears only that bit. When the bit already matches, next equals cur and no
            // write happens.
            val next = if (clickThrough) cur or WS_EX_TRANSPARENT
                       else cur and WS_EX_TRANSPARENT.inv()
            if (next != cur) user32.SetWindowLong(hwnd, GWL_EXSTYLE, next)
        }
    }

    /**
     * True when [exStyle] carries WS_EX_NOACTIVATE, WS_EX_TOOLWINDOW and
     * WS_EX_TRANSPARENT AND not WS_EX_APPWINDOW. Presence-based: extra bits
     * are fine; only WS_EX_APPWINDOW must be absent.
     * Pure function of the style int so it is unit-testable without an hwnd.
     */
    fun isPassiveOverlayHidden(exStyle: Int): Boolean {
        // Example: NOACTIVATE|TOOLWINDOW|TRANSPARENT|TOPMOST gives true. Adding APPWINDOW gives
        // false, and so does dropping TRANSPARENT. TOPMOST is not required.
        val required = WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TRANSPARENT
        return (exStyle and required) == required &&
                (exStyle and WS_EX_APPWINDOW) == 0
    }

    /**
     * True when [exStyle] satisfies [isPassiveOverlayHidden] and additionally
     * carries WS_EX_LAYERED.
     */
    fun isPassiveOverlay(exStyle: Int): Boolean =
        isPassiveOverlayHidden(exStyle) && (exStyle and WS_EX_LAYERED) != 0

    /**
     * Applies the passive styles to an already-shown [window]:
     *   setFocusableWindowState(false) / setAutoRequestFocus(false)
     *   NOACTIVATE | TOOLWINDOW | TOPMOST | TRANSPARENT  set
     *   APPWINDOW cleared
     *   SetWindowPos(HWND_TOPMOST, NOSIZE|NOMOVE|NOACTIVATE|FRAMECHANGED)
     * then re-reads the extended style and returns it so the caller can assert
     * on it. Returns null if the native calls failed.
     */
    fun applyPassiveStyles(window: Window): Int? = runCatching {
        // The inner runCatching calls keep AWT failures from aborting the native steps. Only
        // failures in the native path reach the outer block and make the result null.
        runCatching { window.setFocusableWindowState(false) }
        // Best-effort; NOACTIVATE is the load-bearing guarantee.
        runCatching { window.setAutoRequestFocus(false) }
        val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
        val user32 = User32Ext.INSTANCE
        val current = user32.GetWindowLong(hwnd, GWL_EXSTYLE)
        // Unlike the other stylers, this one also clears APPWINDOW, which isPassiveOverlayHidden
        // requires to be absent.
        val wanted = (current or WS_EX_NOACTIVATE or WS_EX_TOOLWINDOW or WS_EX_TOPMOST or
                WS_EX_TRANSPARENT) and WS_EX_APPWINDOW.inv()
        // Only touch the style when it actually changes.
        if (wanted != current) {
            user32.SetWindowLong(hwnd, GWL_EXSTYLE, wanted)
        }
        // This runs even when the style did not change, so it always re-asserts topmost. Its
        // Boolean result is ignored.
        user32.SetWindowPos(
            hwnd, HWND_TOPMOST, 0, 0, 0, 0,
            SWP_NOSIZE or SWP_NOMOVE or SWP_NOACTIVATE or SWP_FRAMECHANGED
        )
        // Re-reads the style so the caller sees what the OS actually stored, ready for
        // isPassiveOverlay.
        user32.GetWindowLong(hwnd, GWL_EXSTYLE)
    }.getOrNull()

    /**
     * Best-effort read of the window's current extended style, or null if it
     * cannot be read.
     */
    fun extendedStyle(window: Window): Int? = runCatching {
        val hwnd = HWND(com.sun.jna.Native.getComponentPointer(window))
        User32Ext.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
    }.getOrNull()

    /**
     * Each method maps to the user32 export of the same name, through JNA's default Win32 options.
     */
    private interface User32Ext : StdCallLibrary {
        fun GetWindowLong(hWnd: HWND, nIndex: Int): Int
        fun SetWindowLong(hWnd: HWND, nIndex: Int, dwNewLong: Int): Int
        fun SetWindowPos(
            hWnd: HWND, hWndInsertAfter: HWND?, x: Int, y: Int,
            cx: Int, cy: Int, uFlags: Int
        ): Boolean
        fun SetForegroundWindow(hWnd: HWND): Boolean
        fun GetForegroundWindow(): HWND?
        companion object {
            // Every caller reaches INSTANCE inside runCatching, so a failure to load the library
            // shows up as that caller's failure path.
            val INSTANCE: User32Ext = com.sun.jna.Native.load(
                "user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS
            )
        }
    }
}

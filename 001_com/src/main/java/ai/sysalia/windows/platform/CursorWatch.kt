package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * JNA User32: where the real mouse cursor is relative to a Compose window, polled from the OS
 * rather than taken from Compose pointer events.
 */
object CursorWatch {

    /** True iff the real mouse cursor is inside this window's outer bounds right now. Safe to call
     *  freely from a ticker; a bad HWND resolves to false rather than throwing. */
    fun cursorInsideWindow(window: Window): Boolean {
        val hwnd = hwndOf(window) ?: return false
        return cursorInside(hwnd)
    }

    /**
     * HWND of a Compose desktop window, or null if no native peer can be resolved for it, so
     * callers should tolerate null and retry on the next tick.
     */
    fun hwndOf(window: Window): WinDef.HWND? =
        runCatching { WinDef.HWND(Native.getComponentPointer(window)) }.getOrNull()

    /** [cursorInsideWindow] given an already-resolved [hwnd]; false on any JNA hiccup. */
    fun cursorInside(hwnd: WinDef.HWND): Boolean =
        runCatching {
            val rect = WinDef.RECT()
            // This return exits cursorInside itself with false, not just the lambda, because
            // runCatching is inline.
            if (!User32.INSTANCE.GetWindowRect(hwnd, rect)) return false
            val pt = WinDef.POINT()
            if (!User32.INSTANCE.GetCursorPos(pt)) return false
            // Right and bottom edges are exclusive, so a window 800 px wide covers x from left to
            // left+799.
            pt.x >= rect.left && pt.x < rect.right && pt.y >= rect.top && pt.y < rect.bottom
        }.getOrDefault(false)

    /**
     * Where the real cursor is relative to the window: [inWindow] = the cursor is inside the
     * window's bounds at all; [onBar] = additionally over the bar band near the bottom center.
     */
    data class Region(val inWindow: Boolean, val onBar: Boolean)

    /**
     * Geometric check over `GetWindowRect`; all false on a JNA hiccup. [windowHeightDp] maps the
     * dp bounds of the bar (centered horizontally, 140 dp wide, from 90 dp to 46 dp above the
     * bottom) into px, using the window's px height divided by its dp height as the scale.
     */
    fun cursorRegion(window: Window, windowHeightDp: Int): Region {
        val hwnd = hwndOf(window) ?: return Region(false, false)
        return runCatching {
            val rect = WinDef.RECT()
            if (!User32.INSTANCE.GetWindowRect(hwnd, rect)) return Region(false, false)
            val pt = WinDef.POINT()
            if (!User32.INSTANCE.GetCursorPos(pt)) return Region(false, false)
            val inWindow = pt.x >= rect.left && pt.x < rect.right &&
                pt.y >= rect.top && pt.y < rect.bottom
            // Outside the window, onBar is always false, so the bar math is skipped.
            if (!inWindow) return Region(false, false)
            // This is px per dp. coerceAtLeast(1) keeps a zero or negative dp height from dividing
            // by zero. Example: 600 px over 300 dp gives 2.0.
            val scale = (rect.bottom - rect.top).toDouble() / windowHeightDp.coerceAtLeast(1)
            val centerX = (rect.left + rect.right) / 2
            // At scale 2.0, halfW is 140 px and the band runs from 180 to 92 px above the bottom
            // edge. The band bottom is exclusive.
            val halfW = (70 * scale).toInt()
            val bandTop = rect.bottom - (90 * scale).toInt()
            val bandBottom = rect.bottom - (46 * scale).toInt()
            val onBar = pt.x >= centerX - halfW && pt.x < centerX + halfW &&
                pt.y >= bandTop && pt.y < bandBottom
            Region(true, onBar)
        }.getOrDefault(Region(false, false))
    }

    private interface User32 : StdCallLibrary {
        /** BOOL GetCursorPos(LPPOINT lpPoint) */
        fun GetCursorPos(lpPoint: WinDef.POINT): Boolean

        /** BOOL GetWindowRect(HWND hWnd, LPRECT lpRect) */
        fun GetWindowRect(hWnd: WinDef.HWND, lpRect: WinDef.RECT): Boolean

        companion object {
            /**
             * Loaded on first use. A failed load throws inside the callers' runCatching, so they
             * return false.
             */
            val INSTANCE: User32 = Native.load("user32", User32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

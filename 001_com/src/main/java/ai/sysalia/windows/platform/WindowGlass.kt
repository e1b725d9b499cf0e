package ai.sysalia.windows.platform

import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import kotlin.jvm.JvmField

/**
 * The look: Compose is drawn into a JFrame through Skia (Skiko).
 * To show what is behind the overlay instead of an opaque black box, two things
 * must happen in order: (1) the window surface is made transparent, then (2) Skia is told to
 * render transparently. This object does both.
 * On top of that it can ask DWM for an immersive dark frame, a rounded corner, and the
 * "transient window" backdrop.
 *
 * This is window-global, not per-component. Every effect is best-effort:
 * if it fails (missing Skiko class, DWM call rejected) the window stays usable.
 */
object WindowGlass {

    /** True on Windows when the Skiko transparency setter can be found by reflection. */
    val supported: Boolean by lazy {
        // Evaluated once, on first read. A failed property read or class lookup yields false
        // instead of throwing out of the lazy initializer.
        runCatching {
            val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)
            windows && skiaTransparencySetter() != null   // DWM + a hook we can drive
        }.getOrDefault(false)
    }

    /**
     * Makes the window see-through. DWM backdrop/corner/dark-frame chrome is attempted too, but
     * only when [acrylic] is set.
     * Returns true if transparency was engaged.
     */
    fun apply(window: Window, dark: Boolean = true, acrylic: Boolean = false): Boolean {
        // See-through is never gated: it is the core effect.
        val swingOk = runCatching {
            // The pane is cleared first, then Skia is switched. The block's value comes only from
            // the Skia step, so a cleared pane with no Skia layer still reports false.
            makeContentPaneClear(window)
            setSkiaLayerTransparent(window)
        }
            .onFailure { System.err.println("window glass: skia transparency hack failed (overlay may not be see-through): ${it.message}") }
            .getOrDefault(false)
        // DWM chrome only under acrylic.
        if (acrylic) runCatching { applyChrome(window, dark) }
            .onFailure { System.err.println("window glass: DWM chrome not applied: ${it.message}") }
        // True only when a Skia layer was found and its setter ran. Whether the DWM chrome
        // succeeded never changes this result.
        return swingOk
    }

    /** Make the root pane's content container non-opaque and fully transparent so the Skia surface shows through. */
    private fun makeContentPaneClear(window: Window) {
        val rpc = window as? RootPaneContainer ?: return
        val pane = rpc.contentPane ?: return
        (pane as? JComponent)?.isOpaque = false
        // Alpha 0 makes the background fully clear. It is wrapped separately so a rejected
        // background change does not abort the Skia step.
        runCatching { pane.background = Color(0, 0, 0, 0) }
    }

    /** Find the org.jetbrains.skiko.SkiaLayer in the window and switch it to transparent rendering. */
    private fun setSkiaLayerTransparent(window: Window): Boolean {
        val setter = skiaTransparencySetter() ?: return false
        val layer = findSkiaLayer(window) ?: return false
        setter.invoke(layer, true)   // method is (boolean)
        return true
    }

    /**
     * The reflection hook that turns a Skia-drawn window transparent. A non-null result is also
     * what [supported] relies on. We look it up without linking against the class.
     */
    private fun skiaTransparencySetter(): java.lang.reflect.Method? = runCatching {
        // javaPrimitiveType selects setTransparency(boolean), not an overload taking a boxed
        // Boolean. The result is null when Skiko is not on the classpath.
        Class.forName("org.jetbrains.skiko.SkiaLayer").getMethod("setTransparency", Boolean::class.javaPrimitiveType)
    }.getOrNull()

    private fun findSkiaLayer(window: Window): Any? {
        val cls = runCatching { Class.forName("org.jetbrains.skiko.SkiaLayer") }.getOrNull() ?: return null
        return findComponent(window) { cls.isInstance(it) }
    }

    private fun findComponent(container: Container, predicate: (Component) -> Boolean): Component? {
        for (c in container.components) {
            if (predicate(c)) return c
            // Depth-first search in component order, and the first match wins. The window itself
            // is never tested, only its descendants.
            if (c is Container) findComponent(c, predicate)?.let { return it }
        }
        return null
    }

    // ---- DWM chrome via JNA (dark frame, rounded corner, backdrop material) ----

    private fun applyChrome(window: Window, dark: Boolean) {
        // Needs the window's native handle to exist. Any failure here propagates to the
        // runCatching in apply, which logs it.
        val hwnd = WinDef.HWND(Native.getComponentPointer(window))
        val dwm = Dwmapi.INSTANCE
        fun set(attr: Int, value: Int) {
            val ref = IntByReference(value)
            // The returned HRESULT is ignored, so a rejected attribute does not stop the following
            // ones.
            dwm.DwmSetWindowAttribute(hwnd, attr, ref, 4)   // 4 == sizeof(DWORD)
        }
        set(DWMWA_USE_IMMERSIVE_DARK_MODE, if (dark) 1 else 0)
        set(DWMWA_WINDOW_CORNER_PREFERENCE, DWMWCP_ROUND)
        set(DWMWA_SYSTEMBACKDROP_TYPE, DWMSBT_TRANSIENTWINDOW)
        // Extend the frame (glass margins) so the backdrop material has a region to render in.
        val margins = Margins(-1, -1, -1, -1)
        // -1 on every side extends the frame across the whole client area.
        dwm.DwmExtendFrameIntoClientArea(hwnd, margins)
    }

    // DWMWA_* attributes
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
    private const val DWMWA_SYSTEMBACKDROP_TYPE = 38

    private const val DWMWCP_ROUND = 2
    private const val DWMSBT_TRANSIENTWINDOW = 3

    @Structure.FieldOrder("cxLeftWidth", "cxRightWidth", "cyTopHeight", "cyBottomHeight")
    class Margins(
        @JvmField var cxLeftWidth: Int = 0,
        @JvmField var cxRightWidth: Int = 0,
        @JvmField var cyTopHeight: Int = 0,
        @JvmField var cyBottomHeight: Int = 0,
    ) : Structure()

    private interface Dwmapi : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, dwAttribute: Int, pvAttribute: IntByReference, cbAttribute: Int): Int
        fun DwmExtendFrameIntoClientArea(hwnd: WinDef.HWND, margins: Margins): Int
        companion object {
            /**
             * Loaded on first access, so dwmapi is only touched when acrylic chrome is requested.
             * A load error surfaces inside apply's runCatching.
             */
            val INSTANCE: Dwmapi =
                Native.load("dwmapi", Dwmapi::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}

package ai.sysalia.windows.platform

import ai.sysalia.windows.util.Log
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * System-tray presence: the [TrayIcon] plus its popup.
 *
 * A mouse press on the icon produces a [PopupRequest] on [requests] with the popup's
 * top-left position near the cursor; a second press while a request is pending clears
 * it instead. The UI clears a handled request via [consume].
 */
class TrayController(private val popupWidth: Int = DEFAULT_POPUP_WIDTH) {

    data class PopupRequest(val x: Int, val y: Int)

    /**
     * Null means no popup is pending, and each press toggles between null and a request.
     */
    private val _requests = MutableStateFlow<PopupRequest?>(null)
    val requests: StateFlow<PopupRequest?> = _requests.asStateFlow()

    // Popup height used for anchoring; starts at the default and can be updated
    // once the real height is known.
    var popupHeight: Int = DEFAULT_POPUP_HEIGHT

    private var tray: SystemTray? = null
    private var icon: TrayIcon? = null

    /** Add the tray icon. Returns false (tray-less run) where the tray is unsupported
     *  or installing fails — never throws, so the app keeps running icon-less. */
    fun install(image: Image, tooltip: String): Boolean {
        if (!SystemTray.isSupported()) {
            Log.i("tray", "SystemTray unsupported on this platform; running tray-less")
            return false
        }
        return try {
            val sysTray = SystemTray.getSystemTray()
            val trayIcon = TrayIcon(image, tooltip).apply {
                isImageAutoSize = true
                addMouseListener(object : MouseAdapter() {
                    override fun mousePressed(e: MouseEvent) = requestPopup()
                })
            }
            // add can throw. The fields are set only after it succeeds, so a failed install leaves
            // remove() with nothing to do.
            sysTray.add(trayIcon)
            tray = sysTray
            icon = trayIcon
            true
        } catch (t: Throwable) {
            // Degrade to tray-less.
            Log.i("tray", "tray install failed: ${t.message}")
            false
        }
    }

    fun setTooltip(text: String) { icon?.toolTip = text }

    /** Balloon/toast notification from the icon. */
    fun notify(caption: String, text: String) {
        icon?.displayMessage(caption, text, TrayIcon.MessageType.NONE)
    }

    /** Request the tray popup at the cursor. A second request while one is pending
     *  clears it instead. */
    private fun requestPopup() {
        // A press while a request is pending closes it instead of reopening at a new position.
        if (_requests.value != null) {
            _requests.value = null
            return
        }
        // A null or throwing pointer lookup is treated as an unknown cursor.
        val cursor = runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()
        // With no cursor, the screen lookup uses (0, 0) and the popup anchors at that screen's
        // bottom-right corner.
        val screen = cursorScreenBounds(cursor?.x ?: 0, cursor?.y ?: 0)
        val anchor = TrayPopupAnchor.placeNear(
            cursor?.x ?: screen.x + screen.width,
            cursor?.y ?: screen.y + screen.height,
            popupWidth, popupHeight, screen,
        )
        _requests.value = PopupRequest(anchor.x, anchor.y)
    }

    /** Clears the pending request on [requests]. */
    fun consume() { _requests.value = null }

    /**
     * Does nothing when install never succeeded, and calling it again is a no-op.
     */
    fun remove() {
        val t = tray ?: return
        icon?.let { t.remove(it) }
        tray = null
        icon = null
    }

    private fun cursorScreenBounds(cursorX: Int, cursorY: Int): Rectangle {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        for (device in env.screenDevices) {
            val bounds = device.defaultConfiguration.bounds
            // The first monitor that contains the point wins. A point on no monitor falls back to
            // the default screen.
            if (bounds.contains(cursorX, cursorY)) return bounds
        }
        return env.defaultScreenDevice.defaultConfiguration.bounds
    }

    companion object {
        /** Default popup width. */
        const val DEFAULT_POPUP_WIDTH = 272

        /** Default popup height, used for anchoring until [popupHeight] is updated. */
        const val DEFAULT_POPUP_HEIGHT = 392
    }
}

package ai.sysalia.windows.ui

import java.awt.Rectangle

/**
 * Plain immutable data used to position the HUD.
 *
 * [usable] is the usable work area of the screen.
 *
 * [deviceId] is the GraphicsDevice id the anchor reports.
 */
data class HudAnchor(
    val window: Rectangle,
    val pillOnTop: Boolean,
    val usable: Rectangle,
    val deviceId: String,
)

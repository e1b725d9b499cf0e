package ai.sysalia.windows.ui

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle

/** Bounds of every screen, in AWT virtual-desktop coordinates; empty when headless. */
internal fun screenBounds(): List<Rectangle> = runCatching {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
}.getOrDefault(emptyList())

/** Where the live-text panel is parked out of sight: past every screen. */
internal fun parkingSpot(): Point = LivePreviewPlacement.offscreen(screenBounds())

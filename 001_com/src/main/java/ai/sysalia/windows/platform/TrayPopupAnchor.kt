package ai.sysalia.windows.platform

import java.awt.Rectangle

/**
 * Pure placement math for the tray popup. The panel's bottom-right corner sits [GAP] px
 * above and [GAP] px right of the click point, so it opens up-and-left of the cursor,
 * clamped so it can never spill off-screen.
 */
object TrayPopupAnchor {
    const val GAP = 8

    data class Anchor(val x: Int, val y: Int)

    /**
     * Top-left position for a [popupWidth]×[popupHeight] panel given the tray click at
     * ([cursorX], [cursorY]) and the bounds of the monitor it's on. The panel opens
     * up-and-left of the click, then is clamped inside [screen]; a panel larger than
     * the screen is pinned to the screen's top-left.
     */
    fun placeNear(cursorX: Int, cursorY: Int, popupWidth: Int, popupHeight: Int, screen: Rectangle): Anchor {
        /**
         * Example: cursor (1900, 1060), popup 272×392, screen 0,0,1920,1080 gives preferred (1636,
         * 660). Max is (1648, 688), so (1636, 660) stands.
         */
        val preferredX = cursorX - popupWidth + GAP
        val preferredY = cursorY - popupHeight - GAP
        val maxX = screen.x + screen.width - popupWidth
        val maxY = screen.y + screen.height - popupHeight
        /**
         * The maxX/maxY checks come first because coerceIn throws when the maximum is below the
         * minimum.
         */
        return Anchor(
            x = if (maxX < screen.x) screen.x else preferredX.coerceIn(screen.x, maxX),
            y = if (maxY < screen.y) screen.y else preferredY.coerceIn(screen.y, maxY),
        )
    }
}

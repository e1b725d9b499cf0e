/*
 * Computes where the live-text panel sits relative to the HUD pill, where to park it beyond every
 * monitor, and whether it should be visible. place picks y from the side the pill faces, then
 * centres x on the pill and clamps it. It returns null for any spot that leaves the usable rect or
 * touches the pill. offscreen and isOffscreen are the matching park-and-check pair, and
 * panelVisible adds the text condition to surfaceReady. Nothing here keeps state.
 */
package ai.sysalia.windows.ui

import java.awt.Point
import java.awt.Rectangle

/**
 * Pure placement math for the live-text edit panel.
 *
 * All math runs in the top-left-origin AWT virtual-desktop space.
 */
internal object LivePreviewPlacement {

    /** Default width / height of the edit-panel card. */
    internal const val WIDTH_DP: Int = 440
    internal const val HEIGHT_DP: Int = 84

    /** Gap between the pill and the panel. */
    internal const val GAP_DP: Int = 6

    /** Edge inset for the clamped x; the usable width must leave this much
     * room on each side of the panel. */
    internal const val MARGIN_DP: Int = 16

    /** How far past every monitor's right edge the parked panel sits. */
    private const val OFFSCREEN_GAP_DP = 64

    /**
     * Place the live-text panel `width × height` next to [anchor]'s pill.
     *
     * The panel goes below the pill when [HudAnchor.pillOnTop] is set and
     * above it otherwise. Its x is centred on the pill and clamped into the
     * usable rect. Returns `null` when the panel does not fit the usable rect
     * on that side or would overlap the pill.
     *
     * Pure: no I/O, no display lookups. Everything it needs is in [anchor].
     */
    fun place(
        anchor: HudAnchor,
        width: Int = WIDTH_DP,
        height: Int = HEIGHT_DP,
    ): Point? {
        val hud = anchor.window
        val usable = anchor.usable
        // Defensive: caller screen is smaller than the panel.
        if (width + MARGIN_DP * 2 > usable.width) return null
        // Below the pill, the panel's top is GAP_DP under the pill's bottom; above it, the panel's
        // bottom is GAP_DP over the pill's top. For example, with the pill at y=1000, pillOnTop
        // false and height 84, y = 1000 - 6 - 84 = 910.
        val y = if (anchor.pillOnTop) hud.y + hud.height + GAP_DP
            else hud.y - GAP_DP - height
        // A vertical overflow returns null rather than trying the pill's other side.
        if (y < usable.y || y + height > usable.y + usable.height) return null
        // x: default centred-on-pill, clamped into usable.
        val centredX = hud.x + (hud.width - width) / 2
        val clampedMinX = usable.x + MARGIN_DP
        val clampedMaxX = usable.x + usable.width - MARGIN_DP - width
        // coerceIn cannot see min above max here, because the earlier width check leaves
        // clampedMaxX - clampedMinX = usable.width - 32 - width >= 0. For example, with the pill
        // at x=100 and width 200, and usable x=0 and width 1920, centredX = 100 + (200 - 440) / 2
        // = -20, which clamps to 16.
        val x = centredX.coerceIn(clampedMinX, clampedMaxX)
        // Never place a panel that overlaps the pill.
        if (Rectangle(x, y, width, height).intersects(hud)) return null
        return Point(x, y)
    }

    /**
     * Coordinates that park the panel out of sight: past the rightmost
     * monitor edge, at the topmost screen's top.
     */
    fun offscreen(screens: List<Rectangle>): Point {
        // With no screens both extremes fall back to 0, giving Point(64, 0).
        val maxRight = screens.maxOfOrNull { it.x + it.width } ?: 0
        val minTop = screens.minOfOrNull { it.y } ?: 0
        return Point(maxRight + OFFSCREEN_GAP_DP, minTop)
    }

    /** True iff a panel at [at] lies fully outside every screen in [screens];
     * false when there are no screens. */
    fun isOffscreen(
        at: Point,
        screens: List<Rectangle>,
        width: Int = WIDTH_DP,
        height: Int = HEIGHT_DP,
    ): Boolean {
        // An empty list counts as not offscreen, so even a parked position is rejected when no
        // screens are known.
        if (screens.isEmpty()) return false
        // A point from offscreen(screens) passes this test, since it starts 64 px past the
        // rightmost screen edge.
        return screens.none { it.intersects(Rectangle(at.x, at.y, width, height)) }
    }

    /** Whether the panel card is shown: the surface is ready and there is
     * text to show. */
    fun panelVisible(
        styled: Boolean,
        placement: Point?,
        mismatchedAt: Point?,
        hasText: Boolean,
    ): Boolean = surfaceReady(styled, placement, mismatchedAt) && hasText

    /** True when the panel is styled and placed somewhere other than
     * [mismatchedAt]. */
    fun surfaceReady(
        styled: Boolean,
        placement: Point?,
        mismatchedAt: Point?,
    ): Boolean = styled && placement != null && placement != mismatchedAt
}

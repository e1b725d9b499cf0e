/*
 * Checks the overlay's bottom inset and the window resize math, in which dragging an edge keeps
 * the opposite edge fixed and the size is held at a minimum.
 */
package ai.sysalia.windows.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WindowPlacementTest {
    @Test
    fun overlayBottomInsetIsTaskbarPlusGap() {
        assertEquals(OverlayPlacement.taskbarDp + OverlayPlacement.floatGapDp, OverlayPlacement.bottomInsetDp)
    }

    @Test
    fun resizeKeepsTheOppositeEdgeAnchoredAndClampsToMinimum() {
        val b = WindowChromeMath.Bounds(100, 100, 300, 200)
        // Moving the west edge 250 right would leave a width of 50, so the width clamps to 100 and
        // x moves to 300, keeping the right edge at 400.
        assertEquals(WindowChromeMath.Bounds(300, 100, 100, 200), WindowChromeMath.resize(ResizeEdge.W, b, 250, 0, 100, 100))
        // Up 50 and right 50: y drops to 50, the height grows to 250 and the width to 350, with
        // the bottom-left corner fixed.
        assertEquals(WindowChromeMath.Bounds(100, 50, 350, 250), WindowChromeMath.resize(ResizeEdge.NE, b, 50, -50, 100, 100))
        // Shrinking far past the minimum clamps both sides to 100 and leaves the top-left corner
        // in place.
        assertEquals(WindowChromeMath.Bounds(100, 100, 100, 100), WindowChromeMath.resize(ResizeEdge.SE, b, -500, -500, 100, 100))
    }
}

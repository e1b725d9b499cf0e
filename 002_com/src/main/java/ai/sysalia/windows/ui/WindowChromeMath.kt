/*
 * Computes new window bounds for an edge or corner drag, with each side clamped to a minimum.
 */
package ai.sysalia.windows.ui

/**
 * Pure resize-gesture math, no Compose or AWT dependency.
 * A left/top edge drag moves the window origin so the opposite edge stays put.
 */
object WindowChromeMath {
    data class Bounds(val x: Int, val y: Int, val w: Int, val h: Int)

    /** Resize [b] by pointer delta ([dx], [dy]), keeping at least [minW] x [minH]. */
    fun resize(edge: ResizeEdge, b: Bounds, dx: Int, dy: Int, minW: Int, minH: Int): Bounds {
        var x = b.x
        var y = b.y
        var w = b.w
        var h = b.h
        if (edge.left) {
            // Example: x=100, w=400, dx=350, minW=200 gives nw=200 and x=300, so the right edge
            // stays at 500.
            val nw = (b.w - dx).coerceAtLeast(minW)
            x = b.x + (b.w - nw)
            w = nw
        }
        if (edge.right) {
            // Right and bottom drags keep the origin, and only the clamped size changes.
            w = (b.w + dx).coerceAtLeast(minW)
        }
        if (edge.top) {
            val nh = (b.h - dy).coerceAtLeast(minH)
            y = b.y + (b.h - nh)
            h = nh
        }
        if (edge.bottom) {
            h = (b.h + dy).coerceAtLeast(minH)
        }
        return Bounds(x, y, w, h)
    }
}

package ai.sysalia.windows.ui

// Redimensiona un recuadro según los bordes arrastrados; el lado opuesto queda
// anclado y el tamaño no baja del mínimo.
object WindowChromeMath {
    data class Bounds(val x: Int, val y: Int, val w: Int, val h: Int)

    fun resize(
        edge: ResizeEdge,
        b: Bounds,
        dx: Int,
        dy: Int,
        minW: Int,
        minH: Int,
    ): Bounds {
        var x = b.x
        var y = b.y
        var w = b.w
        var h = b.h
        if (edge.left) {
            val nw = (b.w - dx).coerceAtLeast(minW)
            // Shift x by the width actually removed, so the right edge stays put even when
            // clamped: w 300, dx 250, minW 100 gives w 100, x +200.
            x = b.x + (b.w - nw)
            w = nw
        }
        if (edge.right) {
            w = (b.w + dx).coerceAtLeast(minW)
        }
        if (edge.top) {
            val nh = (b.h - dy).coerceAtLeast(minH)
            // Same anchoring keeps the bottom edge fixed.
            y = b.y + (b.h - nh)
            h = nh
        }
        if (edge.bottom) {
            h = (b.h + dy).coerceAtLeast(minH)
        }
        return Bounds(x, y, w, h)
    }
}

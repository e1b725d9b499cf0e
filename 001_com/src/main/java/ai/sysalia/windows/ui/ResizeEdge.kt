package ai.sysalia.windows.ui

/** One of the 8 resize zones along the edges/corners of the overlay panel. */
enum class ResizeEdge(
    val left: Boolean,
    val right: Boolean,
    val top: Boolean,
    val bottom: Boolean,
    /** java.awt.Cursor resize cursor type for this zone. */
    val cursor: Int,
) {
    /**
     * Cursor values must match java.awt.Cursor resize constants; e.g. 8 is N_RESIZE_CURSOR.
     */
    N(false, false, true, false, 8),
    S(false, false, false, true, 9),
    E(false, true, false, false, 11),
    W(true, false, false, false, 10),

    /**
     * Corners set two flags, so both adjacent edges move together.
     */
    NE(false, true, true, false, 7),
    NW(true, false, true, false, 6),
    SE(false, true, false, true, 5),
    SW(true, false, false, true, 4),
}

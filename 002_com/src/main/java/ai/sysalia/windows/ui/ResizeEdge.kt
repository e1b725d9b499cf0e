/*
 * Pairs each draggable border or corner with the sides of the box it moves and the AWT cursor
 * shown while hovering it. Side edges set exactly one flag and corners set two.
 */
package ai.sysalia.windows.ui

import java.awt.Cursor

/**
 * The eight borders/corners of the overlay panel that the user can drag to resize. The flags tell
 * which sides of the box the drag moves.
 */
enum class ResizeEdge(
    val left: Boolean,
    val right: Boolean,
    val top: Boolean,
    val bottom: Boolean,
    /** AWT cursor to show while hovering this edge (Cursor.*_RESIZE_CURSOR). */
    val cursor: Int,
) {
    /**
     * Straight edges move a single side, so the drag changes only height (N, S) or only width (E,
     * W).
     */
    N(left = false, right = false, top = true,  bottom = false, cursor = Cursor.N_RESIZE_CURSOR),
    S(left = false, right = false, top = false, bottom = true,  cursor = Cursor.S_RESIZE_CURSOR),
    E(left = false, right = true,  top = false, bottom = false, cursor = Cursor.E_RESIZE_CURSOR),
    W(left = true,  right = false, top = false, bottom = false, cursor = Cursor.W_RESIZE_CURSOR),
    /**
     * Each corner sets one horizontal and one vertical flag; left and right are never both true,
     * nor are top and bottom.
     */
    NE(left = false, right = true, top = true,  bottom = false, cursor = Cursor.NE_RESIZE_CURSOR),
    NW(left = true,  right = false, top = true, bottom = false, cursor = Cursor.NW_RESIZE_CURSOR),
    SE(left = false, right = true, top = false, bottom = true,  cursor = Cursor.SE_RESIZE_CURSOR),
    SW(left = true,  right = false, top = false, bottom = true, cursor = Cursor.SW_RESIZE_CURSOR),
}

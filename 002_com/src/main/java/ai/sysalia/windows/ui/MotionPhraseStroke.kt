/*
 * One line segment of the tile in the 18-to-238 design space, which scaledTo maps into pixel
 * offsets and a pixel stroke width for a given drawing Size.
 */
package ai.sysalia.windows.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

internal data class MotionPhraseStroke(
    val fromX: Float,
    val fromY: Float,
    val toX: Float,
    val toY: Float,
    val width: Float,
    val alpha: Float,
) {
    /**
     * For example, on a 110-wide size fromX 65 maps to (65 - 18) / 220 * 110 = 23.5. The stroke
     * width follows size.width alone, so 20 becomes 10.
     */
    fun scaledTo(size: Size): Scaled =
        Scaled(
            start = Offset(size.nx(fromX), size.ny(fromY)),
            end = Offset(size.nx(toX), size.ny(toY)),
            strokeWidth = width / MotionPhraseGeometry.TILE_SPAN * size.width,
        )

    private fun Size.nx(value: Float) =
        (value - MotionPhraseGeometry.TILE_ORIGIN) / MotionPhraseGeometry.TILE_SPAN * width

    private fun Size.ny(value: Float) =
        (value - MotionPhraseGeometry.TILE_ORIGIN) / MotionPhraseGeometry.TILE_SPAN * height

    data class Scaled(
        val start: Offset,
        val end: Offset,
        val strokeWidth: Float,
    )
}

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
    data class Scaled(
        val start: Offset,
        val end: Offset,
        val strokeWidth: Float,
    )

    fun scaledTo(size: Size): Scaled {
        /**
         * Source coordinates span 18 to 238 on both axes; e.g. x = 128 maps to (128 - 18) / 220 =
         * 0.5 of the width.
         */
        fun nx(v: Float) = (v - 18f) / 220f * size.width
        fun ny(v: Float) = (v - 18f) / 220f * size.height
        /**
         * Stroke width scales with width only, so a non-square size keeps it independent of
         * height.
         */
        return Scaled(
            start = Offset(nx(fromX), ny(fromY)),
            end = Offset(nx(toX), ny(toY)),
            strokeWidth = (width / 220f) * size.width,
        )
    }
}

/*
 * Fixed vector description of the motion-phrase tile: a dark top-to-bottom colour pair, a white
 * glyph, and six strokes drawn in a design space where the tile starts at 18 and spans 220 units.
 */
package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.Color

internal object MotionPhraseGeometry {
    const val TILE_ORIGIN = 18f
    const val TILE_SPAN = 220f
    const val CORNER_RATIO = 0.227f

    val tileTop = Color(0xFF2C2C2C)
    val tileBottom = Color(0xFF1A1A1A)
    val glyph = Color.White

    /**
     * Three bold strokes with falling alpha come first, then three faint short lead-ins that each
     * end where a bold stroke starts, for example at (65, 116).
     */
    val strokes =
        listOf(
            MotionPhraseStroke(65f, 116f, 179f, 67f, width = 20f, alpha = 1f),
            MotionPhraseStroke(63f, 148f, 154f, 109f, width = 18f, alpha = 0.82f),
            MotionPhraseStroke(66f, 178f, 121f, 154f, width = 17f, alpha = 0.64f),
            MotionPhraseStroke(45f, 124f, 65f, 116f, width = 12f, alpha = 0.24f),
            MotionPhraseStroke(43f, 156f, 63f, 148f, width = 11f, alpha = 0.18f),
            MotionPhraseStroke(48f, 186f, 66f, 178f, width = 10f, alpha = 0.14f),
        )
}

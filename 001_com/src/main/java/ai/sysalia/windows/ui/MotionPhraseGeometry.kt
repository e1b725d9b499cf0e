package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.Color

/** Geometry and colors of the motion-phrase glyph tile. */
internal object MotionPhraseGeometry {
    const val TILE_ORIGIN: Float = 18f
    const val TILE_SPAN: Float = 220f
    const val CORNER_RATIO: Float = 0.227f
    /**
     * The tile is darker at the bottom than at the top.
     */
    val tileTop = Color(0xFF2C2C2C)
    val tileBottom = Color(0xFF1A1A1A)
    val glyph = Color.White
    /**
     * The last three strokes each end where one of the first three starts, e.g. (65,116),
     * extending them leftward.
     */
    val strokes = listOf(
        MotionPhraseStroke(65f, 116f, 179f, 67f, 20f, 1.0f),
        MotionPhraseStroke(63f, 148f, 154f, 109f, 18f, 0.82f),
        MotionPhraseStroke(66f, 178f, 121f, 154f, 17f, 0.64f),
        MotionPhraseStroke(45f, 124f, 65f, 116f, 12f, 0.24f),
        MotionPhraseStroke(43f, 156f, 63f, 148f, 11f, 0.18f),
        MotionPhraseStroke(48f, 186f, 66f, 178f, 10f, 0.14f)
    )
}

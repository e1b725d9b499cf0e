package ai.sysalia.windows.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath

fun DrawScope.drawMotionPhraseMark() {
    // Corner radius scales with the shorter side, e.g. 64 × 0.227 ≈ 14.5 px.
    val radius = size.minDimension * 0.227f
    val roundedTile = CornerRadius(radius, radius)
    drawRoundRect(
        brush = Brush.verticalGradient(
            colors = listOf(MotionPhraseGeometry.tileTop, MotionPhraseGeometry.tileBottom),
        ),
        cornerRadius = roundedTile,
    )
    // Same bounds and radius as the filled tile, so the clip matches its edge.
    val tilePath = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, roundedTile))
    }
    // Keeps stroke ends and round caps from spilling past the rounded corners.
    clipPath(tilePath, clipOp = ClipOp.Intersect) {
        MotionPhraseGeometry.strokes.forEach { stroke ->
            val pixels = stroke.scaledTo(size)
            drawLine(
                color = MotionPhraseGeometry.glyph.copy(alpha = stroke.alpha),
                start = pixels.start,
                end = pixels.end,
                strokeWidth = pixels.strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

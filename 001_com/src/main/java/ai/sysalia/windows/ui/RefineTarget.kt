package ai.sysalia.windows.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** The Elevate section's icon: a target (outer ring with a solid centre) on a 24-unit grid. */
val refineTarget: ImageVector = ImageVector.Builder(
    name = "RefineTarget",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
        // Ring: outer circle r=10 minus inner circle r=7.
        moveTo(12f, 2f)
        arcTo(10f, 10f, 0f, true, true, 11.99f, 2f)
        close()
        moveTo(12f, 5f)
        arcTo(7f, 7f, 0f, true, false, 12.01f, 5f)
        close()
    }
    path(fill = SolidColor(Color.Black)) {
        // Centre dot r=3.
        moveTo(12f, 9f)
        arcTo(3f, 3f, 0f, true, true, 11.99f, 9f)
        close()
    }
}.build()

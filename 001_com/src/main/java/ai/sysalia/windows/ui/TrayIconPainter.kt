package ai.sysalia.windows.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/** Tray icon: the motion-phrase mark at a 64×64 intrinsic size. */
internal object TrayIconPainter : Painter() {
    /**
     * Nominal size only; onDraw scales to whatever size it is given.
     */
    override val intrinsicSize: Size = Size(64f, 64f)

    override fun DrawScope.onDraw() {
        drawMotionPhraseMark()
    }
}

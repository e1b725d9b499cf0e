package ai.sysalia.windows.ui

import ai.sysalia.windows.dictation.WindowsLivePreview
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.Point

/**
 * The live-text panel: while a take records, the words heard so far (the cleaned text, then the
 * raw tail the cleanup has not covered yet) beside the HUD pill, in a passive window that never
 * takes focus. The window rests parked past every screen; it moves beside the pill only after
 * [verifyLivePreview] has seen its overlay styles hold and the preview has text to show. A failed
 * check marks the surface failed, and no panel is composed after that.
 */
@Composable
fun LivePreviewPanel(preview: WindowsLivePreview) {
    val anchor by LivePreviewSurface.anchor.collectAsState()
    val failed by LivePreviewSurface.failed.collectAsState()
    val hudAnchor = anchor
    if (failed || hudAnchor == null) return
    val view by preview.view.collectAsState()
    val visibleGeneration by preview.visibleGeneration.collectAsState()
    val display = WindowsLivePreview.shown(view, visibleGeneration)
    val styled = remember { mutableStateOf(false) }
    val realized = remember { mutableStateOf(false) }
    val mismatchedAt = remember { mutableStateOf<Point?>(null) }
    val placement = LivePreviewPlacement.place(hudAnchor)
    val hasText = display != null && (display.cleaned + display.rawTail).isNotBlank()
    val target = placement.takeIf { LivePreviewPlacement.panelVisible(styled.value, it, mismatchedAt.value, hasText) }
    val currentTarget = rememberUpdatedState(target)
    val currentAnchor = rememberUpdatedState(hudAnchor)
    val currentPlacement = rememberUpdatedState(placement)
    val park = remember { parkingSpot() }
    val windowState = rememberWindowState(
        position = WindowPosition(park.x.dp, park.y.dp),
        size = DpSize(LivePreviewPlacement.WIDTH_DP.dp, LivePreviewPlacement.HEIGHT_DP.dp),
    )
    Window(
        onCloseRequest = {},
        state = windowState,
        title = "Sysalia live text",
        icon = TrayIconPainter,
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Hiding the native panel parks it again.
        val nativeWindow = remember(window) {
            object : LivePreviewNativeWindow {
                override fun hide() {
                    val spot = parkingSpot()
                    window.setLocation(spot.x, spot.y)
                }
            }
        }
        LaunchedEffect(Unit) {
            verifyLivePreview(
                onFailed = { LivePreviewSurface.markFailed() },
                styled = styled,
                realized = realized,
                currentTarget = currentTarget,
                currentAnchor = currentAnchor,
                currentPlacement = currentPlacement,
                mismatchedAt = mismatchedAt,
            )
        }
        // The surface counts as ready only while the styles hold.
        DisposableEffect(styled.value) {
            LivePreviewSurface.setReady(styled.value)
            LivePreviewSetNotReady()
        }
        DisposableEffect(nativeWindow) { LivePreviewHideOnDispose(nativeWindow) }
        LaunchedEffect(target, visibleGeneration) {
            val spot = target ?: parkingSpot()
            window.setLocation(spot.x, spot.y)
            val generation = visibleGeneration
            if (target != null && generation != null) {
                LivePreviewSurface.markShowing(generation, nativeWindow)
            } else {
                LivePreviewSurface.markHidden(nativeWindow)
            }
        }
        Box(
            Modifier.fillMaxSize().clip(androidx.compose.foundation.shape.RoundedCornerShape(DesignTokens.Radius.hud))
                .background(Color.Black.copy(alpha = DarkGlass.POPUP_TINT))
                .padding(horizontal = DesignTokens.Space.lg),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (display != null) {
                Text(
                    buildAnnotatedString {
                        append(display.cleaned)
                        if (display.cleaned.isNotEmpty() && display.rawTail.isNotEmpty()) append(' ')
                        // The raw tail is dimmer until the cleanup covers it.
                        withStyle(SpanStyle(color = DarkGlass.INK.copy(alpha = 0.7f))) { append(display.rawTail) }
                    },
                    color = DarkGlass.INK,
                    style = DesignTokens.Type.label,
                    maxLines = 2,
                    overflow = TextOverflow.StartEllipsis,
                )
            }
        }
    }
}

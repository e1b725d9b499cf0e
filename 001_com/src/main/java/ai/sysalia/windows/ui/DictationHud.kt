/*
 * Shows a transparent, borderless, always-on-top, non-focusable HUD window whose visibility
 * follows two inputs: the dictation state and the learned-word chip flow. An active take is shown
 * live. A terminal state is copied into lingering and cleared by a keyed delay, so it outlives a
 * quick return to Idle. The capture's input level is collected into Compose state and drawn as
 * bars, but only while recording. The window publishes its screen bounds to LivePreviewSurface
 * whenever it moves or resizes.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.app.LearnedChipExpiry
import ai.sysalia.windows.app.dictationLabel
import ai.sysalia.windows.app.isActiveTake
import ai.sysalia.windows.dictation.DictationState
import ai.sysalia.windows.platform.JavaSoundAudioCapture
import ai.sysalia.windows.platform.WindowStyles
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** How long a finished take's caption stays up. */
private const val HUD_TERMINAL_LINGER_MS = 2_500L
/**
 * The window and the pill share this width, so the pill spans the full window.
 */
private const val HUD_WIDTH_DP = 380
private const val HUD_PILL_DP = 56
private const val HUD_CHIP_DP = 40

/**
 * The dictation HUD: a non-activating pill at the bottom centre of the screen, shown while a
 * take runs and briefly after it ends, with the state caption, the input level while
 * recording and a cancel button; above it, the "Added … to dictionary" chip for
 * [LearnedChip.LINGER_MS].
 */
@Composable
fun DictationHud(
    state: DictationState,
    audio: JavaSoundAudioCapture,
    learnedChip: MutableStateFlow<LearnedChip?>,
    onCancel: () -> Unit,
) {
    // The last terminal state stays shown for the linger time, even after the take returns to Idle.
    var lingering by remember { mutableStateOf<DictationState?>(null) }
    // Terminal states (neither Idle nor active) start a linger, and active ones end it. Idle
    // leaves lingering untouched, so a Failed caption stays up even if the state drops to Idle at
    // once.
    LaunchedEffect(state) {
        if (state != DictationState.Idle && !isActiveTake(state)) {
            lingering = state
        } else if (isActiveTake(state)) {
            lingering = null
        }
    }
    // Keyed on the shown caption, so a return to Idle does not cut its linger short.
    LaunchedEffect(lingering) {
        // A new terminal state changes the key, which cancels this delay and restarts the full
        // 2.5s; an active take sets null, which cancels it outright.
        if (lingering != null) {
            delay(HUD_TERMINAL_LINGER_MS)
            lingering = null
        }
    }
    // Collected as Compose state, so a new or cleared chip recomposes the HUD and its visibility.
    val chip by learnedChip.collectAsState()
    // Each chip clears itself after its linger time unless a newer chip replaced it.
    LaunchedEffect(chip) { chip?.let { LearnedChipExpiry(learnedChip, it).run() } }
    val level = remember { mutableStateOf(0f) }
    // Keyed on audio, so collection starts once and restarts only if a different capture object is
    // passed in.
    LaunchedEffect(audio) { audio.level.collect(LevelCollector(level)) }
    // Example: state goes Failed, so lingering = Failed; then Idle, so shownState stays Failed
    // until the 2.5s delay clears lingering.
    val shownState = if (isActiveTake(state)) state else lingering
    // The window is hidden only when there is neither a caption nor a chip.
    val visible = shownState != null || chip != null

    // 56 + 40 + 8 = 104dp; the 8 matches the Column's spacedBy gap between the chip and the pill.
    val height = HUD_PILL_DP + HUD_CHIP_DP + 8
    // The position is worked out once and remembered, so a later change of screen layout does not
    // move the HUD.
    val windowState = rememberWindowState(
        position = hudPosition(HUD_WIDTH_DP, height),
        size = DpSize(HUD_WIDTH_DP.dp, height.dp),
    )
    // The empty close handler and focusable = false mean the HUD can only be hidden through
    // visible; it never takes keyboard focus.
    Window(
        onCloseRequest = {},
        state = windowState,
        visible = visible,
        title = "Sysalia HUD",
        icon = TrayIconPainter,
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Keyed on Unit, so this runs once per window, after the AWT window exists.
        LaunchedEffect(Unit) { WindowStyles.makeNonActivating(window) }
        // Publishes where the pill sits, so the live-text panel can place itself beside it.
        DisposableEffect(window) {
            // A listener fires only on later moves and resizes, so a window that is already
            // showing publishes its current anchor at once. The listener is then handed to
            // RecordingHudDisposable for disposal.
            val publish = PublishOnComponentEvent { LivePreviewSurface.publishAnchor(hudAnchor(window)) }
            window.addComponentListener(publish)
            if (window.isShowing) LivePreviewSurface.publishAnchor(hudAnchor(window))
            RecordingHudDisposable(this@Window, publish)
        }
        // Items pack at the bottom with an 8dp gap: the pill sits at the bottom with the chip
        // above it, and a chip shown alone drops to the bottom.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            chip?.let { shown ->
                Box(
                    Modifier.height(HUD_CHIP_DP.dp).clip(DesignTokens.Radius.pillShape)
                        .background(Color.Black.copy(alpha = DarkGlass.HUD_TINT))
                        .padding(horizontal = DesignTokens.Space.lg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(shown.label, color = DarkGlass.INK, style = DesignTokens.Type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (shownState != null) {
                // level.value is read here, so every level update recomposes the HUD while it is
                // composed.
                HudPill(shownState, level.value, onCancel)
            }
        }
    }
}

@Composable
private fun HudPill(state: DictationState, level: Float, onCancel: () -> Unit) {
    // Failed and QuotaReached both draw the caption in the alert colour.
    val failed = state is DictationState.Failed || state is DictationState.QuotaReached
    Row(
        Modifier.height(HUD_PILL_DP.dp).width(HUD_WIDTH_DP.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(DesignTokens.Radius.hud))
            .background(Color.Black.copy(alpha = DarkGlass.HUD_TINT))
            .padding(horizontal = DesignTokens.Space.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DesignTokens.Space.md),
    ) {
        if (state == DictationState.Recording) {
            // Level changes are animated, so the bars ease between readings instead of jumping.
            val shown by animateFloatAsState(level, DesignTokens.Motion.level())
            // Five bars whose heights follow the input level.
            Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                // Bar height fraction = 0.15 + 0.85 × level × weight, clamped to 0.15..1. Example:
                // level 0.5 with weight 0.8 gives 0.49; silence leaves every bar at the 0.15
                // floor.
                listOf(0.5f, 0.8f, 1f, 0.8f, 0.5f).forEach { weight ->
                    Box(
                        Modifier.width(4.dp).fillMaxHeight((0.15f + 0.85f * shown * weight).coerceIn(0.15f, 1f))
                            .clip(DesignTokens.Radius.pillShape).background(DarkGlass.INK),
                    )
                }
            }
        }
        Text(
            dictationLabel(state),
            color = if (failed) DarkGlass.ALERT else DarkGlass.INK,
            style = DesignTokens.Type.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The cancel button appears only for active takes, never on a lingering terminal caption.
        if (isActiveTake(state)) {
            IconButton(onClick = onCancel, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Cancel", tint = DarkGlass.INK)
            }
        }
    }
}

/** The HUD window's bounds on its screen's work area; the pill sits at the bottom, under the chip. */
private fun hudAnchor(window: java.awt.Window): HudAnchor {
    // This uses the window's own configuration, so the anchor describes whichever screen the HUD
    // is on, not the default one.
    val config = window.graphicsConfiguration
    val screen = config.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
    // The work area is the screen minus its insets. Example: a 1920x1080 screen at 0,0 with a 48
    // bottom inset gives 0,0,1920x1032.
    val usable = Rectangle(
        screen.x + insets.left,
        screen.y + insets.top,
        screen.width - insets.left - insets.right,
        screen.height - insets.top - insets.bottom,
    )
    // pillOnTop is false because the pill is laid out at the bottom of the window, under the chip.
    return HudAnchor(window.bounds, pillOnTop = false, usable = usable, deviceId = config.device.iDstring)
}

/** Bottom centre of the main screen, [OverlayPlacement.bottomInsetDp] above its bottom edge. */
internal fun hudPosition(widthDp: Int, heightDp: Int): WindowPosition {
    // If the screen lookup throws, for instance with no display, the fallback is plain
    // bottom-centre alignment.
    val screen = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds }
        .getOrNull() ?: return WindowPosition(Alignment.BottomCenter)
    // Example: a screen 1920 wide at x 0 with width 380 gives x = 770; y is the screen's bottom
    // edge minus bottomInsetDp minus the 104 height.
    val x = screen.x + (screen.width - widthDp) / 2
    val y = screen.y + screen.height - OverlayPlacement.bottomInsetDp - heightDp
    return WindowPosition.Absolute(x.dp, y.dp)
}

/*
 * Checks in stages that the preview window really carries the passive overlay styles before any
 * request may show it, then keeps watching. First a screen must exist. Then the peer is realized
 * hidden with glass and passive styles. Then polling waits until the window shows offscreen with
 * those styles. Any failing stage goes through failVerification, which clears styled, parks the
 * window, logs and calls onFailed.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.platform.WindowGlass
import ai.sysalia.windows.platform.WindowStyles
import ai.sysalia.windows.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Point
import kotlinx.coroutines.delay

/**
 * Returns only on failure; on success the final loop runs until the calling coroutine is cancelled
 * at a delay.
 */
internal suspend fun FrameWindowScope.verifyLivePreview(
    onFailed: () -> Unit,
    styled: MutableState<Boolean>,
    realized: MutableState<Boolean>,
    currentTarget: State<Point?>,
    currentAnchor: State<HudAnchor>,
    currentPlacement: State<Point?>,
    mismatchedAt: MutableState<Point?>,
) {
    // No usable screen to park on: fail closed.
    if (screenBounds().isEmpty()) {
        failVerification(onFailed, styled, window, stage = "screens", exStyle = null)
        return
    }

    // Realize the peer without showing it; a platform error here is ignored.
    runCatching {
        if (!window.isDisplayable) window.addNotify()
    }
    val glass = WindowGlass.apply(window, true)
    val hidden = WindowStyles.applyPassiveStyles(window)
    // A null style from applyPassiveStyles counts as failure and is logged as "-".
    if (!glass || hidden == null || !WindowStyles.isPassiveOverlayHidden(hidden)) {
        failVerification(onFailed, styled, window, stage = "hidden", exStyle = hidden)
        return
    }
    // realized reports that the peer exists while styled is still false.
    realized.value = true
    // Still unstyled: the HUD stays disabled until the styles verify live below.

    // Poll live state until the window is showing offscreen with the
    // passive overlay styles applied.
    var appliedExStyle: Int? = null
    var styledOk = false
    var attempt = 0
    // appliedExStyle keeps the last attempt's value for the failure log.
    while (attempt < 30) {
        delay(50) // 1.5s ceiling: fail closed rather than hang
        appliedExStyle = WindowStyles.applyPassiveStyles(window)
        // All three must hold in one attempt; screen bounds are reread each time, and a null style
        // makes the let yield null, which is not true.
        styledOk = window.isShowing &&
            LivePreviewPlacement.isOffscreen(window.location, screenBounds()) &&
            appliedExStyle?.let(WindowStyles::isPassiveOverlay) == true
        if (styledOk) break
        attempt++
    }
    if (!styledOk) {
        failVerification(
            onFailed, styled, window,
            stage = "shown", exStyle = appliedExStyle,
        )
        return
    }
    // Styles verified live. Only now may a real request show.
    styled.value = true

    // Keep checking the live style every 250 ms for as long as the effect
    // runs, reapplying it once when it has slipped.
    var ticks = 0
    while (true) {
        delay(250)
        // Reads without reapplying; only a bad reading triggers applyPassiveStyles.
        val current = WindowStyles.extendedStyle(window)
        if (current == null || !WindowStyles.isPassiveOverlay(current)) {
            val again = WindowStyles.applyPassiveStyles(window)
            if (again == null || !WindowStyles.isPassiveOverlay(again)) {
                failVerification(
                    onFailed, styled, window,
                    stage = "live", exStyle = again,
                )
                return
            }
        }
        // Only checked while the window rests at the current target.
        val targetNow = currentTarget.value
        // Point equality compares x and y, so nothing here runs while the window moves or is
        // parked.
        if (targetNow != null && window.location == targetNow) {
            val currentDevice = window.graphicsConfiguration
                ?.device?.iDstring
            val idMismatch = currentDevice != currentAnchor.value.deviceId
            if (idMismatch) {
                // Not cleared here, so a later matching tick leaves the earlier value.
                mismatchedAt.value = currentPlacement.value
            }
            // ticks counts only ticks at the target, so topmost is reasserted after eight of them,
            // about every 2 s of rest.
            ticks++
            // Re-assert topmost every eighth tick at the target.
            if (ticks % 8 == 0) {
                WindowStyles.reassertTopmost(window)
            }
        }
    }
}

private fun failVerification(
    onFailed: () -> Unit,
    styled: MutableState<Boolean>,
    window: ComposeWindow,
    stage: String,
    exStyle: Int?,
) {
    // Disable first, then park, then log and notify.
    styled.value = false
    // Park: a failed peer must never be observable at the request anchor.
    val park = parkingSpot()
    window.setLocation(park.x, park.y)
    // Eight uppercase hex digits, e.g. 255 becomes 0x000000FF.
    val ms = exStyle?.let { String.format("0x%08X", it) } ?: "-"
    Log.w("preview", "live text panel style check failed stage=$stage ex=$ms")
    // Runs last, so the callback already sees styled false and the window parked.
    onFailed()
}

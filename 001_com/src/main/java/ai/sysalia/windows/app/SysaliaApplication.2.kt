package ai.sysalia.windows.app

import ai.sysalia.windows.billing.QuotaCopy
import ai.sysalia.windows.dictation.DictationState
import ai.sysalia.windows.util.Log
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.FormattingMode
import java.awt.Color
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Done, Failed and the other states are not active takes.
 */
internal fun isActiveTake(state: DictationState): Boolean =
    state == DictationState.Recording || state == DictationState.Transcribing || state is DictationState.Cleaning

// Waits up to 10 seconds for a durability purge; failures and timeouts are logged and ignored.
internal suspend fun awaitDurabilityPurge(future: CompletableFuture<Unit>, label: String) {
    // Blocking get runs on the IO dispatcher so the calling coroutine's thread is not held for up
    // to 10 seconds.
    withContext(Dispatchers.IO) {
        try { future.get(10_000L, TimeUnit.MILLISECONDS) }
        catch (t: Throwable) { Log.w("durability", "$label failed or timed out; continuing account wipe: ${t.message}") }
    }
}

/**
 * True when no owner was closing, or when one was and its purge future exists. An owner that is
 * closing may be released only once its purge has been started.
 */
fun canReleaseDurableOwnerAfterSessionLoss(closingOwner: DurableTakeOwner?, purge: CompletableFuture<Unit>?): Boolean =
    closingOwner == null || purge != null

/**
 * Only the first character is uppercased, so "abc" becomes "Abc".
 */
internal fun modeLabel(mode: FormattingMode): String = mode.raw.replaceFirstChar { it.uppercase() }

/** Short status string for the current dictation state. */
internal fun dictationLabel(state: DictationState): String = when (state) {
    DictationState.Idle -> "ready"
    DictationState.Recording -> "listening…"
    DictationState.Transcribing -> "transcribing…"
    is DictationState.Cleaning -> "cleaning up…"
    is DictationState.Done -> "inserted"
    is DictationState.CapturedToSlate -> "saved to Slate"
    is DictationState.Failed -> "error: ${state.message}"
    is DictationState.QuotaReached -> QuotaCopy.upsell(state.resetsAt)
}

internal fun trayImage(): Image {
    // Load the tray icon from the resources. Falls back to a small drawn
    // dot if the resource is missing or unreadable so the tray is never blank.
    return runCatching {
        // A missing resource yields null, and ImageIO.read returns null for an unreadable format,
        // so both fall back to the drawn image.
        SysaliaApplicationClass::class.java.getResourceAsStream("/icon/sysalia.png")
            ?.use { ImageIO.read(it) }
    }.getOrNull() ?: fallbackTrayImage()
}

private fun fallbackTrayImage(): Image {
    val size = 32
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    // Minimal monochrome mark: dark rounded square with a white dot.
    g.color = Color(0x11, 0x11, 0x11)
    g.fillRoundRect(0, 0, size, size, 10, 10)
    g.color = Color.WHITE
    // With size 32, the 10×10 dot spans 11..21, centred on the square.
    g.fillOval(size / 2 - 5, size / 2 - 5, 10, 10)
    g.dispose()
    return img
}

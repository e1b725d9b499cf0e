package ai.sysalia.windows.dictation

import ai.sysalia.windows.platform.FocusedTextReader
import ai.sysalia.windows.util.Log
import com.telrivio.core.LearningEngine
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The post-paste edit window. Right after a paste, watch the focused field for a bounded window:
 * each poll reads the field's value, checks whether its tail still shares an anchor with the pasted
 * phrase and remembers the most recent anchored value. When the window ends, the caller is handed
 * the pre-paste baseline and that final anchored value. A value exceeding [UNANCHORABLE_LEN] is
 * unanchorable and ends the window with nothing anchored.
 *
 * Extension policy: open for [baseWindowMs]; any anchored edit seen restarts a [extendMs]
 * countdown, capped at the absolute [maxWindowMs] from window start.
 *
 * All window state is confined to one coroutine.
 */
class WindowsEditObserver(
    private val reader: FocusedTextReader,
    private val scope: CoroutineScope,
    /** Invoked once the window has a pre-paste baseline for the acquired field. */
    private val onWindowAttached: (insertedText: String) -> Unit,
    /**
     * Called once when an attached window closes. [finalValue] is null when nothing was anchored,
     * the value was unanchorable, or reading failed.
     */
    private val onWindowEnded: (
        insertedText: String,
        baselineValue: String?,
        finalValue: String?,
    ) -> Unit,
    private val baseWindowMs: Long = BASE_WINDOW_MS,
    private val extendMs: Long = EXTEND_MS,
    private val maxWindowMs: Long = MAX_WINDOW_MS,
    private val pollMs: Long = POLL_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val lock = Any()
    private var job: Job? = null

    /** Starts a window for [insertedText], cancelling any in-flight window (last insertion wins). */
    fun begin(insertedText: String) {
        synchronized(lock) {
            job?.cancel()
            job = scope.launch { runWindow(insertedText) }
        }
    }

    /** Cancels the current window without delivering an outcome. */
    fun stop() {
        synchronized(lock) {
            job?.cancel()
            job = null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun runWindow(insertedText: String) {
        val handle = reader.acquireFocused() ?: return
        var attached = false
        var delivered = false
        var baselineValue: String? = null
        var lastValue: String? = null
        var lastAnchored: String? = null
        var insTrim = ""
        var startedAt = 0L
        var deadlineAt = 0L

        /** Closes the window exactly once; a cancelled window never delivers. */
        fun deliverOnce(finalValue: String?) {
            if (delivered) return
            // Set before the callback so a throwing callback is not re-invoked from the catch
            // below.
            delivered = true
            Log.i(
                "learn",
                "observe: window ended — " +
                    (if (finalValue != null) "anchored ${finalValue.length} chars" else "no anchored value"),
            )
            onWindowEnded(insertedText, baselineValue, finalValue)
        }

        /** Folds one value sample into the window; false means the value is unanchorable. */
        fun note(value: String): Boolean {
            if (value.length > UNANCHORABLE_LEN) return false
            // The first sample (the baseline) has no previous value, so it can anchor but never
            // extends the window.
            val edited = lastValue != null && value != lastValue
            lastValue = value
            // Only the tail of the value, a little longer than the inserted text, is compared
            // with the inserted phrase.
            val trimmed = value.takeLast(insertedText.length + 40)
            if (LearningEngine.sharesAnchor(insTrim, trimmed)) {
                lastAnchored = value
                if (edited) {
                    // An edit restarts the countdown but never past the hard cap; e.g. started at
                    // 0 with an edit at 170s, min(185s, 180s) keeps the deadline at 180s.
                    deadlineAt = min(now() + extendMs, startedAt + maxWindowMs)
                }
            }
            return true
        }

        try {
            coroutineContext.ensureActive()
            val baseline = reader.readValue(handle)
            if (baseline == null) {
                Log.i("learn", "observe: focused field has no observable text — no window")
                return
            }
            // A cancel during the blocking read stops the window before it attaches.
            coroutineContext.ensureActive()
            baselineValue = baseline
            onWindowAttached(insertedText)
            attached = true
            Log.i(
                "learn",
                "observe: window attached (inserted=${insertedText.length} chars)",
            )
            // Must be set before note(baseline), which compares against insTrim and uses startedAt
            // for the cap.
            insTrim = insertedText.trim()
            startedAt = now()
            deadlineAt = startedAt + baseWindowMs
            if (!note(baseline)) {
                deliverOnce(null)
                return
            }
            while (now() < deadlineAt) {
                // The deadline is checked before the delay, so the window can run up to one poll
                // past it.
                delay(pollMs)
                coroutineContext.ensureActive()
                // An unreadable sample is skipped; the window keeps running.
                val value = reader.readValue(handle) ?: continue
                if (!note(value)) {
                    // Unanchorable value seen — end the window with nothing anchored.
                    deliverOnce(null)
                    return
                }
            }
            deliverOnce(lastAnchored)
        } catch (e: CancellationException) {
            // This must precede the Throwable catch, or cancellation would be swallowed and a
            // stopped window would still deliver.
            throw e // stop()/begin() cancelled the window — no delivery; cancellation propagates
        } catch (t: Throwable) {
            // Reader failures must not escape into the scope; an attached window still delivers,
            // with nothing anchored.
            if (attached) runCatching { deliverOnce(null) }
            Log.w("learn", "observe: window aborted: ${t.message}")
        } finally {
            // Runs on every exit after acquiring, including cancellation and early returns.
            reader.release(handle)
        }
    }

    companion object {
        const val BASE_WINDOW_MS = 30_000L
        const val EXTEND_MS = 15_000L
        const val MAX_WINDOW_MS = 180_000L
        const val POLL_MS = 800L
        const val UNANCHORABLE_LEN = 100_000
    }
}

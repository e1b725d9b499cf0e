/*
 * Turns a growing raw transcript into preview states that are pushed to onDisplay, with an
 * optional cleanup coroutine whose output replaces the stable front of the text. Each update
 * stores the text, bumps revision, renders at once and re-arms the debounce timer. When the timer
 * fires, pauseFired records the revision it saw and launchIfEligible starts at most one coroutine,
 * tagged with a launch id. complete accepts only the current id, stores the cleaned text with its
 * source snapshot, re-renders and relaunches only if the text is unchanged. end and revoke flip
 * the atomic flag once, cancel pending work, clear the display and log counters.
 */
package com.telrivio.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Live-preview state machine: shows the raw transcript as it grows and, after the transcript has
 * paused for [DEBOUNCE_MS], sends it to an optional cleanup call whose result is stitched in front
 * of the raw text that arrived since.
 *
 * Policy:
 * - At most one call in flight. A new call fires only after the transcript has been paused for
 *   [DEBOUNCE_MS]; every change restarts the debounce.
 * - The display stitches `cleaned + raw tail` (see [display]). A cleaned result is used only while
 *   the raw transcript still begins with the text it was cleaned from.
 * - Unavailable and rate-limited results are counted as withheld; they never replace the display.
 * - Calls are bounded by [MAX_LAUNCHES]; a rate-limit result stops further launches for the session.
 *
 * @param generation session generation of this controller.
 * @param cleanup suspending cleanup call, or null when no provider is available (preview still
 *   tracks the transcript raw).
 * @param scope coroutine scope for the in-flight call; ending the session cancels its job.
 * @param schedule runs `action` after `delayMs`, returning a cancel function.
 * @param isEnabled consulted on every update and again at debounce fire; false ends the session.
 * @param log diagnostics sink (end reason and counters only).
 * @param onDisplay receives composed results, or null on end.
 */
class LivePreviewController(
    val generation: Int,
    private val cleanup: (suspend (String) -> PreviewCleanupResult)?,
    private val scope: CoroutineScope,
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
    private val isEnabled: () -> Boolean = { true },
    private val log: ((String) -> Unit)? = null,
    private val onDisplay: (LivePreviewDisplay?) -> Unit,
) {
    /** Why the session ended — recorded in the diagnostics line. */
    enum class EndReason(val wire: String) {
        STOP("stop"),
        CANCEL("cancel"),
        SIGN_OUT("sign_out"),
        SUPERSEDED("superseded"),
        ERROR("error"),
        DISABLED("disabled"),
    }

    // compareAndSet on this flag lets only the first of end or revoke proceed, so finish runs once
    // per session.
    private val ended = AtomicBoolean(false)
    private var raw = ""
    private var revision = 0         // bumped on every change of raw
    private var pausedRevision = -1  // revision observed by pauseFired(); a completed call
                                     // relaunches only while this equals revision
    @Volatile private var cancelDebounce: (() -> Unit)? = null
    @Volatile private var inFlight: Job? = null
    private var inFlightId = 0       // cookie identifying the current in-flight call
    private var nextLaunchId = 0     // source of in-flight cookies
    // Compared with raw in launchIfEligible so that unchanged text is not sent twice, even after a
    // withheld result.
    private var lastSent: String? = null
    private var cleanedSource: String? = null  // raw prefix the cleaned text covers
    private var cleaned: String? = null
    private var rateLimited = false
    var launches = 0  // launched calls; counts toward MAX_LAUNCHES
        private set
    private var results = 0
    private var withheld = 0
    private var cancelled = 0

    val isEnded: Boolean get() = ended.get()

    /** Feed the current raw transcript text. No-op once ended. */
    fun update(newRaw: String) {
        if (ended.get()) return
        if (!isEnabled()) {
            end(EndReason.DISABLED)
            return
        }
        // Empty or identical text changes nothing: revision is not bumped and a pending debounce
        // keeps its original deadline.
        if (newRaw.isEmpty() || newRaw == raw) return
        raw = newRaw
        revision++
        render()
        if (cleanup == null || ended.get()) return
        // Restart the pause debounce on every change.
        cancelDebounce?.invoke()
        cancelDebounce = schedule(DEBOUNCE_MS) { pauseFired() }
    }

    /** Session ended. Cancels work and clears the display. */
    fun end(reason: EndReason) {
        if (!ended.compareAndSet(false, true)) return
        cancelPending()
        finish(reason)
    }

    /** Marks the session ended immediately and finishes it on the scheduling context. */
    fun revoke(reason: EndReason) {
        if (!ended.compareAndSet(false, true)) return
        cancelPending()
        // Unlike end, the display clear and the log line run later through schedule with a zero
        // delay, but the flag is already set, so update, pauseFired, complete and render stop at
        // once.
        schedule(0) { finish(reason) }
    }

    private fun cancelPending() {
        cancelDebounce?.invoke()
        cancelDebounce = null
        // The job is cancelled but not nulled here, so finish still sees it and counts it as
        // cancelled.
        inFlight?.cancel()  // in-flight dies with its session
    }

    private fun finish(reason: EndReason) {
        if (inFlight != null) {
            inFlight?.cancel()
            cancelled++
        }
        inFlight = null
        onDisplay(null)
        log?.invoke(
            "preview end reason=${reason.wire} launches=$launches results=$results " +
                "withheld=$withheld cancelled=$cancelled rate_limited=$rateLimited",
        )
    }

    private fun pauseFired() {
        if (ended.get()) return
        if (!isEnabled()) {
            end(EndReason.DISABLED)
            return
        }
        // The timer has already fired, so it is dropped instead of being cancelled later.
        cancelDebounce = null
        // complete compares this snapshot with revision to tell whether the text changed while the
        // call ran.
        pausedRevision = revision
        launchIfEligible()
    }

    private fun launchIfEligible() {
        val cleanup = cleanup ?: return
        if (inFlight != null || rateLimited) return
        if (launches >= MAX_LAUNCHES) return
        // After a result for unchanged text, this stops the relaunch in complete from repeating
        // the same request.
        if (raw == lastSent) return
        // "hello there" counts 2 words and is never sent; "hello there friend" counts 3.
        if (wordCount(raw) < MIN_WORDS) return
        val snapshot = raw
        launches++  // counts toward the cap even if the call is later superseded
        lastSent = snapshot
        // The cookie lets complete ignore a job that finishes after a newer one has replaced it.
        val id = ++nextLaunchId
        inFlightId = id
        inFlight = scope.launch {
            // The coroutine may start after the session has ended or the job was cancelled; the
            // check skips the call then.
            if (!ended.get() && isActive) {
                val result = cleanup(snapshot)
                complete(id, snapshot, result)
            }
        }
    }

    private fun complete(id: Int, snapshot: String, result: PreviewCleanupResult) {
        if (ended.get()) return
        // Ignore results from a call that is no longer the current one.
        if (inFlight == null || inFlightId != id) return
        // Clearing the job before handling the result lets the relaunch below pass the inFlight
        // check.
        inFlight = null
        when (result) {
            is PreviewCleanupResult.Cleaned -> {
                cleanedSource = snapshot
                cleaned = result.text
                results++
            }
            // A withheld result keeps any earlier cleaned text and its source, so the display is
            // unchanged.
            PreviewCleanupResult.Unavailable -> withheld++
            PreviewCleanupResult.RateLimited -> {
                withheld++
                rateLimited = true
            }
        }
        render()
        // Relaunch only if nothing changed since the last pause; otherwise the pending debounce will.
        if (pausedRevision == revision) launchIfEligible()
    }

    private fun render() {
        if (ended.get()) return
        // The display is recomputed from raw each time, so an earlier cleaned result still shows
        // as long as raw starts with its source.
        onDisplay(display(raw, cleanedSource, cleaned))
    }

    companion object {
        /** Quiet period after the last change before a cleanup call is made. */
        const val DEBOUNCE_MS = 500L
        /** Upper bound on cleanup calls per session. */
        const val MAX_LAUNCHES = 30
        /** Minimum word count before a cleanup call is made. */
        const val MIN_WORDS = 3

        /**
         * Compose the live preview: the cleaned text followed by the raw text that arrived after
         * its source. The cleaned text is used only while the raw transcript still begins with the
         * source it was cleaned from and the join falls on a word boundary; otherwise the trimmed
         * raw text is shown alone. Returns null for blank raw text.
         */
        fun display(raw: String, cleanedSource: String?, cleaned: String?): LivePreviewDisplay? {
            // Whitespace-only text yields null, the same value used to clear the display on end.
            if (raw.trim().isEmpty()) return null
            val trusted = cleanedSource != null && cleaned != null &&
                cleanedSource.isNotEmpty() && raw.startsWith(cleanedSource)
            if (!trusted) return LivePreviewDisplay(cleaned = "", rawTail = raw.trim())
            // With raw "hello world how" and source "hello world", the tail is " how", which
            // starts with whitespace, so the result is the cleaned text plus "how"; raw "hello
            // worlds" gives tail "s" and shows raw alone.
            val tail = raw.substring(cleanedSource!!.length)
            // Promote only at a word boundary: either raw ended exactly at the source, the next
            // character is whitespace, or the source itself ends in whitespace. A mid-word
            // extension means the source's last word is still changing, so use raw instead.
            val atBoundary =
                tail.isEmpty() || tail.first().isWhitespace() || cleanedSource!!.last().isWhitespace()
            if (!atBoundary) return LivePreviewDisplay(cleaned = "", rawTail = raw.trim())
            return LivePreviewDisplay(cleaned = cleaned!!, rawTail = tail.trim())
        }

        private fun wordCount(text: String): Int {
            var count = 0
            var inWord = false
            for (char in text) {
                // Any run of non-whitespace counts as one word, so "a  b\tc" counts 3.
                if (char.isWhitespace()) inWord = false
                else if (!inWord) {
                    inWord = true
                    count++
                }
            }
            return count
        }

        /**
         * Clip to [maxCharacters] from the front: the leading (cleaned) edge loses words first and
         * a leading ellipsis marks the cut.
         */
        fun clipped(display: LivePreviewDisplay, maxCharacters: Int): LivePreviewDisplay {
            // One separator character is assumed between a non-empty cleaned part and a non-empty
            // tail.
            val joiner = if (display.cleaned.isNotEmpty() && display.rawTail.isNotEmpty()) 1 else 0
            // Cleaned 10 characters, tail 5, joiner 1 and max 12 give overflow 4, which is taken
            // from the cleaned part alone.
            var overflow = display.cleaned.length + joiner + display.rawTail.length - maxCharacters
            if (overflow <= 0) return display
            overflow++  // room for the leading ellipsis
            var cleaned = display.cleaned
            var tail = display.rawTail
            // When the overflow covers the cleaned part and its separator, the cleaned part is
            // dropped and the rest of the overflow is cut from the tail.
            if (overflow >= cleaned.length + joiner) {
                overflow -= cleaned.length + joiner
                cleaned = ""
                tail = dropWords(tail, overflow)
            } else {
                cleaned = dropWords(cleaned, overflow)
            }
            // The ellipsis goes on whichever part now leads the display.
            if (cleaned.isEmpty()) tail = "\u2026$tail" else cleaned = "\u2026$cleaned"
            return LivePreviewDisplay(cleaned, tail)
        }

        /** Drop [count] leading characters, then snap forward to the next word boundary. */
        private fun dropWords(text: String, count: Int): String {
            val rest = text.drop(count)
            // A cut counts as mid-word only when the characters on both sides of it are
            // non-whitespace; "hello world" cut at 3 leaves "lo world", the partial "lo" is
            // dropped and "world" is returned.
            val cutMidWord = count > 0 &&
                rest.firstOrNull()?.isWhitespace() == false &&
                text.drop(count - 1).firstOrNull()?.isWhitespace() == false
            val s = if (cutMidWord) rest.dropWhile { !it.isWhitespace() } else rest
            // Only spaces and tabs are trimmed, so newlines at either end are kept.
            return s.trim { it == ' ' || it == '\t' }
        }
    }
}

/*
 * Gates, reads and condenses speculative opening whisper calls for one session. The caller polls
 * next between frames, counting speech with isSpeechFrame, and fires a call on Dispatch. classify
 * reduces each response, confirm compares two normalized readings, and attachment trims the result
 * for upload. Because the object holds no state, the caller carries the call count, last endpoint
 * and confirmed words between polls.
 */
package com.telrivio.core

import kotlin.math.log10
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Pure policy of the opening check. It decides when a speculative whisper
 * call may start, which readings confirm a prefix, and what — if anything —
 * may reach an upload. Takes only primitives/value types and holds no
 * mutable state.
 */
object OpeningCheckPolicy {

    /**
     * All sample constants derive from this rate: 40,000 samples before the first call, 8,000 of
     * growth and 128,000 at the cap.
     */
    const val SAMPLE_RATE = 16_000

    /** First call fires once the session holds this much audio (≈2.5 s). */
    const val FIRST_PREFIX_SAMPLES = SAMPLE_RATE * 5 / 2
    /** A later endpoint must beat the last one by this much (≈0.5 s). */
    const val GROWTH_SAMPLES = SAMPLE_RATE / 2
    /** Hard cap on per-session opening audio at ≈8 s of prefix. */
    const val MAX_PREFIX_SAMPLES = SAMPLE_RATE * 8
    const val MAX_CALLS = 10
    /** Confirmation stops growing here: check the first words, no full ASR. */
    const val MAX_CONFIRMED_WORDS = 8
    /** Below this many words nothing is attached. */
    const val MIN_ATTACHED_WORDS = 2
    const val MAX_ATTACHED_CHARS = 120
    /** A later word must end this far inside the earlier prefix (0.3 s). */
    const val QUALIFY_MARGIN_SEC = 0.3
    const val CALL_TIMEOUT_MS = 4_000L

    /** Exactly these statuses stop further calls during one session; any
     * other non-200 never stops. */
    val STOP_STATUSES = setOf(401, 403, 429, 503)

    /** Noises that never count as confirmation. */
    private val FILLERS = setOf("uh", "um")

    /**
     * Comparison key for one raw word: lowercase, punctuation stripped
     * (inner apostrophes ride along, so "prosecution's" stays whole), and nothing
     * left when the word was pure punctuation or a pure filler. A word that
     * normalizes to several chunks yields several [OpeningCheckWord]s; they
     * all share the raw end.
     */
    fun normalize(words: List<OpeningCheckRawWord>): List<OpeningCheckWord> =
        words.flatMap { raw ->
            RUN.findAll(raw.w.lowercase())
                .map { it.value.trim('\'') }
                .filter { token -> ALNUM.containsMatchIn(token) && token !in FILLERS }
                .map { OpeningCheckWord(it, raw.e) }
        }

    /**
     * Confirm from the first normalized word, stop at the first mismatch,
     * and count a word only when its token is identical. The qualifying
     * window runs on the EARLIER call's own endpoint, with a margin, so a
     * last word that merely touches the boundary never counts.
     */
    fun confirm(earlier: OpeningCheckReading, later: OpeningCheckReading): OpeningCheckConfirmation {
        // Example: an earlier prefix of 2,500 ms gives a 2.2 s limit, so a later word ending at
        // 2.25 s breaks the run.
        val limitSec = earlier.prefixMs / 1000.0 - QUALIFY_MARGIN_SEC
        val max = minOf(earlier.words.size, later.words.size, MAX_CONFIRMED_WORDS)
        var n = 0
        // The run ends at the first position where the tokens differ or the later word ends past
        // the limit, and it never resumes.
        while (n < max &&
            earlier.words[n].text == later.words[n].text &&
            later.words[n].endSec <= limitSec
        ) n++
        // A single agreed word confirms nothing.
        if (n < 2) return OpeningCheckConfirmation.EMPTY
        // The tokens are identical in both readings here, and the earlier prefix is kept because
        // the limit was measured against it.
        return OpeningCheckConfirmation(later.words.take(n).map { it.text }, earlier.prefixMs)
    }

    sealed interface Decision {
        data object Wait : Decision
        /** Dispatch one opening whisper covering this many session samples. */
        data class Dispatch(val endSamples: Int) : Decision
        /** No spending remains for this session (calls run out, enough words
         * are confirmed, or the prefix cap is reached). */
        data object Done : Decision
    }

    /**
     * The spend gate of one session, sampled between frames: wait, dispatch
     * a call up to an endpoint, or stop.
     */
    fun next(
        totalSamples: Int,
        speechFrames: Int,
        calls: Int,
        lastEndSamples: Int,
        confirmedWords: Int,
    ): Decision {
        if (calls >= MAX_CALLS || confirmedWords >= MAX_CONFIRMED_WORDS ||
            lastEndSamples >= MAX_PREFIX_SAMPLES) return Decision.Done
        // The endpoint never exceeds the cap, even when more audio has arrived.
        val end = totalSamples.coerceAtMost(MAX_PREFIX_SAMPLES)
        // Zero marks that no call was dispatched yet, since any dispatched endpoint is at least
        // 40,000.
        if (lastEndSamples == 0) {
            // The first call needs both 2.5 s of audio and 20 speech frames, and lacking either
            // gives Wait.
            return if (end >= FIRST_PREFIX_SAMPLES && speechFrames >= SPEECH_MIN_FRAMES) {
                Decision.Dispatch(end)
            } else Decision.Wait
        }
        // Example: a last endpoint of 40,000 with 48,000 samples held grows by 8,000 and
        // dispatches, while 47,999 samples would wait.
        if (end - lastEndSamples >= GROWTH_SAMPLES) return Decision.Dispatch(end)
        // Past the cap no further growth can come, so stop without more spend.
        return if (totalSamples > MAX_PREFIX_SAMPLES) Decision.Done else Decision.Wait
    }

    /**
     * The upload attachment from a confirmation, capped on both word count
     * and total chars by dropping trailing words; fewer than
     * [MIN_ATTACHED_WORDS] after capping, and nothing attaches at all.
     */
    fun attachment(confirmation: OpeningCheckConfirmation): OpeningCheckAttachment? {
        // Trimming to eight words first keeps any confirmation within the word cap.
        var words = confirmation.words.take(MAX_CONFIRMED_WORDS)
        // Trailing words drop until the space-joined text fits in 120 chars, so one word longer
        // than that empties the list.
        while (words.isNotEmpty() && words.joinToString(" ").length > MAX_ATTACHED_CHARS)
            words = words.dropLast(1)
        if (words.size < MIN_ATTACHED_WORDS) return null
        return OpeningCheckAttachment(words.joinToString(" "), confirmation.prefixMs)
    }

    /**
     * The sanitized telemetry token. Only bounded counters and the attach
     * flag are encoded — the spoken words never are.
     */
    fun telemetryGroup(calls: Int, confirmedWords: Int, attached: Boolean): String =
        "oc=${calls.coerceIn(0, MAX_CALLS)}" +
            "/${confirmedWords.coerceIn(0, MAX_CONFIRMED_WORDS)}" +
            "/${if (attached) 1 else 0}"

    /**
     * Turn one raw call outcome into its meaning: a stop status is [Stop];
     * transient non-200s ([NoReading]) never disable later calls in the same
     * session. A 200 that does not parse is still [NoReading].
     */
    fun classify(status: Int, body: String?): OpeningCheckCall = when {
        // Stop statuses are checked first, so they win over any body.
        status in STOP_STATUSES -> OpeningCheckCall.Stop
        // A 200 with a null body gives NoReading, while a 200 with an empty words array still
        // gives a Reading with no words.
        status == 200 && body != null -> parseWords(body)
            ?.let { OpeningCheckCall.Reading(it) } ?: OpeningCheckCall.NoReading
        else -> OpeningCheckCall.NoReading
    }

    /**
     * Parse and validate one response, all or nothing: a wrong type
     * anywhere, a missing field, a non-finite number or malformed JSON
     * rejects the entire call.
     */
    fun parseWords(body: String): List<OpeningCheckRawWord>? = runCatching {
        // A missing or non-array words field rejects the body, and these returns from the inline
        // lambda exit parseWords itself with null.
        val words = JSONObject(body).optJSONArray("words") ?: return null
        (0 until words.length()).map { i ->
            val o = words.getJSONObject(i)
            // get throws on a missing key, and runCatching turns that into null, as it does for a
            // non-object element or malformed JSON.
            val w = o.get("w") as? String ?: return null
            val s = o.get("s") as? Number ?: return null
            val e = o.get("e") as? Number ?: return null
            if (!s.toDouble().isFinite() || !e.toDouble().isFinite()) return null
            OpeningCheckRawWord(w, s.toDouble(), e.toDouble())
        }
    }.getOrNull()

    /**
     * Tokens are runs of lowercase letters, digits and apostrophes, so "well-known" splits into
     * "well" and "known", and non-ASCII letters are dropped.
     */
    private val RUN = Regex("[a-z0-9']+")
    /**
     * A token needs at least one letter or digit, so a lone apostrophe is discarded.
     */
    private val ALNUM = Regex("[a-z0-9]")

    /** Level above which a frame counts as speech. */
    const val SPEECH_FLOOR_DBFS = -45.0

    /** Speech-bearing 20 ms frames required before the first call may start. */
    const val SPEECH_MIN_FRAMES = 20

    /** Samples in one 20 ms frame. */
    const val SPEECH_FRAME_SAMPLES = 320

    /** Whether one frame's RMS level, from its sum of squares over [count]
     * samples, lies strictly above [SPEECH_FLOOR_DBFS]. */
    fun isSpeechFrame(sumSquares: Double, count: Int): Boolean {
        if (count <= 0) return false
        val rms = sqrt(sumSquares / count)
        // The rms > 0 test keeps silence away from log10, and the threshold means an RMS above
        // about 0.0056 of full scale 1.0.
        return rms > 0.0 && 20.0 * log10(rms) > SPEECH_FLOOR_DBFS
    }
}

/*
 * Finds how far the delivered envelope history is shifted against the backstop history by sliding
 * a short tail of delivered frames across backstop positions and scoring each position by
 * normalized correlation. plan() runs first on two snapshots: it checks that both histories are
 * long enough and that the tail lies in a single epoch, then packs a Request. scan() tries every
 * lag, skips candidate bands that cross an epoch change, and reports the best and runner-up
 * offsets in milliseconds. The epochs and tail end in the Result tie that offset to the band
 * pairing it was measured on.
 */
package ai.sysalia.windows.platform

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Wide-lag correlation scan that locates the delivered history's newest tail
 * band inside the backstop history.
 */
internal object AnchorWideScan {
    internal const val FRAME_MS = 20
    internal const val BAND_MS = 3200
    /**
     * 3200 ms of 20 ms frames gives 160 frames, the largest shift searched in either direction.
     */
    internal const val BAND_FRAMES = BAND_MS / FRAME_MS       // 160
    internal const val TAIL_FRAMES = 20
    /**
     * One score slot per lag from -160 to +160 inclusive; a lag maps to slot lag + 160.
     */
    internal const val LAG_COUNT = 2 * BAND_FRAMES + 1        // 321
    /**
     * Checked before each lag, so a slow scan gives up within about one lag's work past this
     * budget.
     */
    internal const val DEADLINE_NANOS = 50_000_000L           // 50 ms

    /** One scan request: the copied tail band plus the backstop history. */
    internal class Request(
        val tail: FloatArray,
        val tailEndFrameIndex: Int,
        val backstop: FloatArray,
        val backstopEpochs: IntArray,
        val backstopStartFrameIndex: Int,
        /** Header epoch of the tail band (its frames are single-epoch by construction). */
        val tailEpoch: Int = 0,
    )

    /** Scan outcome: plain lag integers plus counts only. */
    internal class Result(
        val bestOffsetMs: Int?,
        val peak: Float,
        val second: Float,
        val secondOffsetMs: Int?,
        val coverageLags: Int,
        /** Header epoch of the matched backstop band. */
        val epoch: Int,
        /** Header epoch of the scanned tail band. */
        val tailEpoch: Int,
        /** Completed tail end captured with the request pair. */
        val tailEndFrameIndex: Int,
        /** Candidate lags skipped because the candidate band spanned an epoch change. */
        val epochSkippedLags: Int,
    )

    /**
     * True when every entry in epochs[from until to] equals epochs[from]; from must be a valid
     * index, and a one-frame range is always true.
     */
    private fun singleEpoch(epochs: IntArray, from: Int, to: Int): Boolean {
        val e = epochs[from]
        for (i in from + 1 until to) if (epochs[i] != e) return false
        return true
    }

    /**
     * Snapshot the primary's newest completed TAIL band and the backstop's
     * completed range, or null when either history can't supply a full band.
     * Band addressing is frame-INDEX relative to each history's own start.
     */
    fun plan(
        delivered: AnchorEnvelopeHistory.Snapshot,
        backstop: AnchorEnvelopeHistory.Snapshot,
    ): Request? {
        // The cap of backstop end minus 160 leaves room for the lag -160 candidate, which ends 160
        // frames after the tail end. Example: delivered ending at 1000 and backstop at 1100 give
        // tailEnd 940 and tailStart 920.
        val tailEnd = minOf(delivered.endFrameIndex, backstop.endFrameIndex - BAND_FRAMES)
        val tailStart = tailEnd - TAIL_FRAMES
        if (tailStart < delivered.startFrameIndex) return null
        // The lag +160 candidate starts 160 frames before tailStart, so the backstop must begin no
        // later than that; in the example above, at or before frame 760.
        if (tailStart - BAND_FRAMES < backstop.startFrameIndex) return null
        // The tail band must be single-epoch itself (an epoch seam inside it
        // makes the reference incoherent). The backstop is always scanned in
        // FULL: epoch-spanning candidate lags inside it are skipped by
        // per-lag coherence in scan(), so its last epoch needs no filtering.
        val from = tailStart - delivered.startFrameIndex
        if (!singleEpoch(delivered.epochs, from, from + TAIL_FRAMES)) return null
        return Request(
            tail = delivered.frames.copyOfRange(from, from + TAIL_FRAMES),
            tailEndFrameIndex = tailEnd,
            backstop = backstop.frames,
            backstopEpochs = backstop.epochs,
            backstopStartFrameIndex = backstop.startFrameIndex,
            tailEpoch = delivered.epochs[from],
        )
    }

    /**
     * Scan off the capture thread. Null when the deadline is exceeded; a
     * partial scan is never returned.
     */
    fun scan(
        request: Request,
        nowNanos: () -> Long = System::nanoTime,
    ): Result? {
        // The deadline is fixed once at entry from the injected clock, so tests can drive
        // timeouts.
        val deadline = nowNanos() + DEADLINE_NANOS
        val pre = request.tail.size
        // An empty backstop falls back to epoch 0; this value labels results that found no match.
        val newestEpoch = request.backstopEpochs.lastOrNull() ?: 0
        // Too short a tail to correlate: report an empty result.
        if (pre < 8) {
            return Result(null, 0f, 0f, null, 0, newestEpoch, request.tailEpoch, request.tailEndFrameIndex, 0)
        }
        // Copied because center() works in place and request.tail must keep its planned values.
        val primary = request.tail.copyOf()
        center(primary)

        val scores = FloatArray(LAG_COUNT) { Float.NaN }
        var scored = 0
        var epochSkipped = 0
        val candidate = FloatArray(pre)
        for (lag in -BAND_FRAMES..BAND_FRAMES) {
            if (nowNanos() > deadline) return null
            // Positive lags look further back in the backstop. Example: tail end 940, backstop
            // start 700 and lag 10 give end 230 and, with a 20-frame tail, base 210.
            val end = request.tailEndFrameIndex - lag - request.backstopStartFrameIndex
            val base = end - pre
            // The candidate band must lie fully inside the backstop.
            if (base < 0 || end > request.backstop.size) continue
            if (!singleEpoch(request.backstopEpochs, base, end)) {
                epochSkipped++
                continue
            }
            request.backstop.copyInto(candidate, 0, base, end)
            center(candidate)
            var dot = 0f; var pDot = 0f; var cDot = 0f
            for (f in 0 until pre) {
                dot += primary[f] * candidate[f]
                pDot += primary[f] * primary[f]
                cDot += candidate[f] * candidate[f]
            }
            // A flat, zero-variance band has no defined correlation, so its slot stays NaN and is
            // not counted as scored.
            if (pDot <= 0f || cDot <= 0f) continue
            // Score in [-1, 1]: the dot product of the centered bands over the product of their
            // norms.
            scores[lag + BAND_FRAMES] = dot / sqrt(pDot * cDot)
            scored++
        }

        var bestIdx = -1
        for (i in scores.indices) {
            if (scores[i].isNaN()) continue
            // Strict > keeps the first slot, which is the most negative lag, when scores tie.
            if (bestIdx < 0 || scores[i] > scores[bestIdx]) bestIdx = i
        }
        if (bestIdx < 0) {
            return Result(null, 0f, 0f, null, scored, newestEpoch, request.tailEpoch, request.tailEndFrameIndex, epochSkipped)
        }
        var second = 0f
        var secondIdx = -1
        for (i in scores.indices) {
            // Slots next to the best are excluded so the runner-up is a separate peak, not the
            // shoulder of the winner. Because second starts at 0, only positive scores can become
            // runner-up; otherwise second stays 0 and its offset is null.
            if (scores[i].isNaN() || abs(i - bestIdx) <= 1) continue
            if (scores[i] > second) { second = scores[i]; secondIdx = i }
        }
        val lag = bestIdx - BAND_FRAMES
        // Recomputes the matched band's end for the best lag so its epoch can be read. That band
        // passed singleEpoch, so its last frame's epoch holds for the whole band.
        val matchEnd = request.tailEndFrameIndex - lag - request.backstopStartFrameIndex
        return Result(
            bestOffsetMs = lag * FRAME_MS,
            peak = scores[bestIdx],
            second = second,
            secondOffsetMs = if (secondIdx < 0) null else (secondIdx - BAND_FRAMES) * FRAME_MS,
            coverageLags = scored,
            epoch = request.backstopEpochs[matchEnd - 1],   // matched band is single-epoch
            tailEpoch = request.tailEpoch,
            tailEndFrameIndex = request.tailEndFrameIndex,
            epochSkippedLags = epochSkipped,
        )
    }

    /**
     * Subtracts the arithmetic mean in place, so the score ignores a constant level difference
     * between the histories.
     */
    private fun center(v: FloatArray) {
        var mean = 0f
        for (s in v) mean += s
        mean /= v.size
        for (i in v.indices) v[i] -= mean
    }
}

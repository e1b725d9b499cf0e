/*
 * Turns timestamped audio chunks into a rolling history of per-frame RMS levels. append places
 * each chunk on a 16 kHz sample grid measured from takeStartNanos and fills 320-sample frames. It
 * passes each full frame to push, which writes it into the ring arrays of values and epochs.
 * snapshot copies the retained frames out oldest first, under the same lock as append.
 */
package ai.sysalia.windows.platform

import kotlin.math.sqrt

internal class AnchorEnvelopeHistory(
    private val takeStartNanos: Long,
    private val capacityFrames: Int = CAPACITY_FRAMES,
) {
    private val values = FloatArray(capacityFrames)
    private val epochs = IntArray(capacityFrames)
    private val stage = FloatArray(320)
    private var stageCount = 0
    private var stageFrameIndex = Int.MIN_VALUE
    private var endFrameIndex = 0
    private var retained = 0
    private var started = false
    private var currentEpoch = Int.MIN_VALUE

    var epochChanges = 0
        private set

    @Synchronized
    fun append(samples: FloatArray, startNanos: Long, epoch: Int) {
        if (samples.isEmpty()) return
        val frame = 320
        // Sample position on the grid: for example, a chunk starting 1 ms after takeStartNanos
        // maps to 1_000_000 * 16_000 / 1_000_000_000 = 16.
        val startSample = (startNanos - takeStartNanos) * TARGET_RATE / 1_000_000_000L
        val expectedSample =
            if (stageFrameIndex == Int.MIN_VALUE) Long.MIN_VALUE
            else stageFrameIndex.toLong() * frame + stageCount
        var offset = 0
        // Non-overlapping contract: discard a torn partial frame and resume at the next boundary.
        if (startSample != expectedSample || epoch != currentEpoch) {
            if (currentEpoch != Int.MIN_VALUE && epoch != currentEpoch) epochChanges++
            currentEpoch = epoch
            // Continuing the example, ceilDiv(16, 320) is 1, so the boundary is sample 320. The
            // first 304 samples are skipped and staging restarts at frame 1. Using floorDiv also
            // rounds negative starts upward.
            val boundary = ceilDiv(startSample, frame.toLong()) * frame
            offset = (boundary - startSample).toInt()
            stageFrameIndex = (boundary / frame).toInt()
            stageCount = 0
        }
        var index = offset
        while (index < samples.size) {
            val chunk = minOf(frame - stageCount, samples.size - index)
            samples.copyInto(stage, stageCount, index, index + chunk)
            stageCount += chunk
            index += chunk
            if (stageCount == frame) {
                push(stageFrameIndex, frameRms(stage), epoch)
                stageFrameIndex += 1
                stageCount = 0
            }
        }
    }

    @Synchronized
    fun snapshot(): Snapshot? {
        if (retained <= 0) return null
        // Retained frames are contiguous and end at endFrameIndex, so the oldest retained frame is
        // endFrameIndex - retained.
        val start = endFrameIndex - retained
        val frames = FloatArray(retained)
        val frameEpochs = IntArray(retained)
        for (i in 0 until retained) {
            val ring = (start + i) % capacityFrames
            frames[i] = values[ring]
            frameEpochs[i] = epochs[ring]
        }
        return Snapshot(frames, frameEpochs, start)
    }

    private fun push(index: Int, value: Float, epoch: Int) {
        // Negative frames, and frames at or before the last one written, are dropped, so the ring
        // only moves forward.
        if (index < 0 || started && index < endFrameIndex) return
        if (!started) {
            started = true
        } else if (index > endFrameIndex) {
            // Gaps are explicit zero frames and consume ring capacity.
            val gapStart = maxOf(endFrameIndex, index - capacityFrames)
            // Capping the start at index - capacityFrames writes at most one ring's worth of
            // zeros. For example, with end 10 and index 13, frames 10 to 12 are zeroed.
            for (gap in gapStart until index) {
                values[gap % capacityFrames] = 0f
                epochs[gap % capacityFrames] = epoch
                retained = minOf(retained + 1, capacityFrames)
            }
        }
        values[index % capacityFrames] = value
        epochs[index % capacityFrames] = epoch
        endFrameIndex = index + 1
        retained = minOf(retained + 1, capacityFrames)
    }

    private fun frameRms(values: FloatArray): Float {
        var sum = 0f
        for (value in values) sum += value * value
        return sqrt(sum / values.size)
    }

    private fun ceilDiv(a: Long, b: Long): Long = Math.floorDiv(a + b - 1, b)

    class Snapshot(
        val frames: FloatArray,
        val epochs: IntArray,
        val startFrameIndex: Int,
    ) {
        val endFrameIndex: Int get() = startFrameIndex + frames.size
    }

    companion object {
        const val TARGET_RATE = 16_000
        const val CAPACITY_FRAMES = 400
    }
}

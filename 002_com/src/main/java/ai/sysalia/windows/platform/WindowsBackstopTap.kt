/*
 * Turns a stream of 16-bit-LE byte buffers into float chunks for the ring, carrying at most one
 * byte between calls. Each accept call prepends the carried byte and decodes the largest even
 * prefix with AudioConversions.pcm16LeToFloat. It then stamps the chunk through the clock, appends
 * it to the ring and passes the same samples and stamp to envelopeSink. oddByte is not
 * synchronized, so accept relies on being called one buffer at a time in arrival order. Only
 * envelopeSink is volatile, so it can be swapped from another thread.
 */
package ai.sysalia.windows.platform

import com.telrivio.core.BackstopFeedClock
import com.telrivio.core.BackstopRing

/**
 * Feeds a [BackstopRing] from captured 16-bit-LE PCM chunks.
 *
 * It owns the one piece of state that cannot be derived from a single chunk:
 * the odd trailing byte of a 16-bit-LE stream. An odd-length buffer may
 * split a sample across two calls; the dangling byte is stashed and
 * prepended to the next chunk so the decoded sample stream is continuous.
 *
 * Each decoded chunk is `append`ed to the ring at its own arrival time via
 * the [BackstopFeedClock]. Returns the number of decoded samples appended
 * (`0` for an empty buffer or a pure odd-byte stash).
 */
class WindowsBackstopTap(
    private val ring: BackstopRing,
    private val clock: BackstopFeedClock = BackstopFeedClock(),
) {
    /** Odd trailing byte awaiting its pair from the next chunk. */
    private var oddByte: Byte? = null

    /**
     * Optional sink called once per appended chunk with the chunk's decoded
     * floats plus its stamp (start nanos, epoch). Null = no sink.
     */
    @Volatile
    var envelopeSink: ((FloatArray, Long, Int) -> Unit)? = null

    /** Test introspection: the pending odd byte, or null. */
    internal val carriedByte: Byte? get() = oddByte

    /**
     * @param pcm16Le raw capture bytes (16-bit little-endian), even OR odd length.
     * @param arrivalNanos `nanoTime()` when this buffer arrived at the host.
     * @return samples appended to the ring (0 if only a byte was stashed).
     */
    fun accept(pcm16Le: ByteArray, arrivalNanos: Long): Int {
        // Returns before touching oddByte, so a pending byte survives an empty buffer.
        if (pcm16Le.isEmpty()) return 0
        // Stitch the carried byte (if any) in front: it is the earliest byte
        // of the sample that started the odd chunk.
        val carry = oddByte
        // Example: a carried byte plus a 3-byte chunk gives a 4-byte working array, which decodes
        // fully and leaves no carry.
        val working = if (carry != null) {
            ByteArray(pcm16Le.size + 1).also {
                it[0] = carry
                pcm16Le.copyInto(it, 1)
            }
        } else {
            pcm16Le
        }
        // Decode only the largest even prefix; a dangling trailing byte
        // (now the last byte of odd-length `working`) is excess and stashes.
        val evenLen = working.size and 1.inv()
        oddByte = if (evenLen < working.size) working.last() else null
        // A lone byte with no carry is stashed and returns 0 without calling the clock or the
        // ring.
        if (evenLen == 0) return 0
        val samples = AudioConversions.pcm16LeToFloat(working, evenLen)
        if (samples.isEmpty()) return 0
        // Append at the decoded samples' own arrival-anchored start, via the clock.
        val stamp = clock.stamp(samples.size, arrivalNanos)
        ring.append(samples, stamp.startNanos, stamp.epoch)
        // Forward the same chunk and stamp to the sink, if any.
        envelopeSink?.invoke(samples, stamp.startNanos, stamp.epoch)
        return samples.size
    }
}

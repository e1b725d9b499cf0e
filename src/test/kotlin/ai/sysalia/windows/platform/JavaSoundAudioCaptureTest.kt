/*
 * Feeds JavaSoundAudioCapture a fake 48 kHz mono line built as a dynamic proxy and checks both
 * outputs of one take. The durability sink must receive the raw PCM bytes unchanged, tagged
 * "main", at the line's rate and with sequence numbers 0, 1, 2 and on. The canonical sink and the
 * drained take must receive the same audio resampled to 16 kHz. The test polls the journal until
 * every byte has arrived or 5 s pass, and only then stops and drains.
 */
package ai.sysalia.windows.platform

import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JavaSoundAudioCaptureTest {

    /** A 48 kHz mono line that serves [pcm] in the reads the capture asks for, then silence. */
    private fun line(pcm: ByteArray): TargetDataLine {
        // Read position in pcm, advanced by each read and captured by the proxy handler.
        var offset = 0
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TargetDataLine::class.java)) { _, method, args ->
            when (method.name) {
                "read" -> {
                    // args follow TargetDataLine.read(byte[], offset, length).
                    val buf = args[0] as ByteArray
                    val len = args[2] as Int
                    // The 5 ms pause per read spreads the PCM over many reads, so the journal sees
                    // several buffers and sequence numbers.
                    Thread.sleep(5)
                    // Copies at most the requested length and returns 0 once pcm is used up.
                    val n = minOf(len, pcm.size - offset)
                    if (n <= 0) 0 else {
                        System.arraycopy(pcm, offset, buf, args[1] as Int, n); offset += n; n
                    }
                }
                "isOpen", "isRunning", "isActive" -> true
                "available", "getBufferSize", "getFramePosition" -> 0
                "getLongFramePosition", "getMicrosecondPosition" -> 0L
                "getLevel" -> 0f
                "hashCode" -> 1
                "equals" -> false
                "toString" -> "fake line"
                else -> null
            }
        } as TargetDataLine
    }

    @Test
    fun `PCM read from the line is journaled as it arrives and handed on as 16 kHz frames`() {
        val rate = 48_000
        // rate / 2 = 24,000 samples, 0.5 s of a 440 Hz sine with a peak of 12,000.
        val samples = ShortArray(rate / 2) { (sin(2 * PI * 440 * it / rate) * 12_000).toInt().toShort() }
        // Written little-endian to match the signed 16-bit little-endian format the line reports.
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .also { b -> samples.forEach { b.putShort(it) } }.array()
        val access = object : JavaSoundLineAccess {
            override fun mixerInfoForKey(key: String): Mixer.Info? = null
            // AudioFormat(48,000 Hz, 16 bits, 1 channel, signed, little-endian).
            override fun openBestLine(mixerInfo: Mixer.Info?) =
                line(pcm) to AudioFormat(rate.toFloat(), 16, 1, true, false)
        }
        val journal = ByteArrayOutputStream()
        val journaled = CopyOnWriteArrayList<Triple<String, Long, Int>>()
        val frames = CopyOnWriteArrayList<FloatArray>()
        val capture = JavaSoundAudioCapture.forTest(16_000, { "" }, access, { null })
        capture.durabilitySink = object : CaptureDurabilitySink {
            override fun audio(sourceId: String, sourceSequence: Long, sampleRate: Int, ownedPcm16Le: ByteArray): Boolean {
                journaled += Triple(sourceId, sourceSequence, sampleRate)
                // audio runs on the capture's thread while the test polls the size, hence the
                // shared lock on journal.
                synchronized(journal) { journal.write(ownedPcm16Le) }
                return true
            }
            override fun truncate(sourceId: String, pcmBytes: Long) = true
            override fun resetOrReplacePrefix(targetSourceId: String, replacementSourceId: String?, replacementPrefixSamplesAt16k: Long) = true
            override fun splice(outputSourceId: String, leftSourceId: String, leftKeepSamplesAt16k: Long, rightSourceId: String, rightSkipSamplesAt16k: Long) = true
            override fun trySplice(outputSourceId: String, leftSourceId: String, leftKeepSamplesAt16k: Long, rightSourceId: String, rightSkipSamplesAt16k: Long) = true
        }
        capture.canonicalSink = object : CanonicalCaptureSink {
            override fun audio(samples16k: FloatArray, captureStartNanos: Long): Boolean { frames += samples16k; return true }
            override fun invalidate(reason: String) = Unit
        }
        val plan = capture.prepareTake()
        assertEquals(CaptureTopology.SINGLE_SOURCE, plan.topology)
        capture.start(plan)
        val deadline = System.currentTimeMillis() + 5_000
        // Waits until all 48,000 PCM bytes have been journaled or the 5 s deadline passes.
        while (synchronized(journal) { journal.size() } < pcm.size && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val drained = capture.stopAndDrain()

        // Every buffer went to the journal unchanged, at the line's rate, in sequence.
        assertArrayEquals(pcm, synchronized(journal) { journal.toByteArray() }.copyOf(pcm.size))
        assertTrue(journaled.all { it.first == "main" && it.third == rate })
        // Each sequence number equals its position in arrival order.
        assertEquals(journaled.indices.map { it.toLong() }, journaled.map { it.second })
        // 0.5 s at 48 kHz is 8000 samples at 16 kHz, both in the frames and in the drained take.
        val canonical = frames.sumOf { it.size }
        // 24,000 samples at 48 kHz divided by 3 is 8,000 at 16 kHz, allowing 16 samples either
        // way.
        assertTrue(abs(canonical - 8_000) <= 16, "canonical samples $canonical")
        assertTrue(abs(drained.size - 8_000) <= 16, "drained samples ${drained.size}")
        // canonicalDrain must hold exactly as many samples as the canonical sink received.
        assertEquals(canonical, capture.canonicalDrain()?.sumOf { it.size })
        // A sample above 0.1 shows the tone survived; its peak is 12,000 / 32,768, about 0.37.
        assertTrue(drained.any { abs(it) > 0.1f })
    }
}

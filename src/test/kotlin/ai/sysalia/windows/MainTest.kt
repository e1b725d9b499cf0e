/*
 * Runs `main` with each launch flag and checks what it prints. `stdout` captures the console
 * around a call. The `--cli` and `--sync-smoke` tests start a local server on the port `main`'s
 * backend is pointed at before calling it, and close it afterwards. The `wav` helper builds audio
 * whose length `LocalSpeechServer` turns into a word count.
 */
package ai.sysalia.windows

import ai.sysalia.windows.app.CliRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * The launch modes of `main`. Surefire points SUPABASE_URL at 127.0.0.1:54398 and sets the
 * DICTATE_TEST_* sign-in, so the headless modes run against a server started here on that port.
 */
class MainTest {
    /**
     * Swaps `System.out` for an autoflushing buffer. The finally restores the real stream even
     * when `block` throws, so a failing `main` does not leave later tests printing into a
     * discarded buffer.
     */
    private fun stdout(block: () -> Unit): String {
        val saved = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(saved) }
        return buffer.toString()
    }

    @Test
    fun `core smoke prints its figures and OK`() {
        val out = stdout { main(arrayOf("--core-smoke")) }
        assertTrue(out.contains("Phonetics.levenshtein(kitten, sitting) = 3"), out)
        assertTrue(out.trim().endsWith("core-smoke: OK"), out)
    }

    @Test
    fun `this release build refuses benchmark flags and an unknown argument prints the usage`() {
        // Benchmark flags are refused before any mode runs, even when `--cli` follows them.
        val refused = assertThrows<IllegalArgumentException> { main(arrayOf("--weak-connectivity-benchmark=on", "--cli", "a.wav")) }
        assertEquals("weak-connectivity benchmark arguments are unavailable in release binaries", refused.message)
        assertThrows<IllegalArgumentException> { main(arrayOf("--connectivity-gate-output=x")) }
        // With `benchmarkCapableBinary = false`, an ordinary flag passes through unchanged and
        // benchmark mode stays off.
        val resolved = resolveWindowsLaunchArguments(listOf("--ui"), benchmarkCapableBinary = false)
        assertFalse(resolved.benchmarkMode)
        assertEquals(listOf("--ui"), resolved.appArgs)
        // An unknown flag does not throw; `main` prints the usage text instead.
        assertTrue(stdout { main(arrayOf("--bogus")) }.startsWith("usage: sysalia-windows"))
    }

    @Test
    fun `cli sends a wav through the pipeline and prints raw and cleaned text`() {
        // `use` closes the server before the next test binds the same port.
        LocalSpeechServer(port = 54398).use {
            // Four seconds gives a data size of 4 × 16,000 × 2 = 128,000 bytes. `secondsOf` reads
            // that back as 128,000 / 2 / 16,000 = 4, so the reply takes the first four words;
            // `enhance` then capitalises them and adds the full stop.
            val wav = File.createTempFile("take", ".wav").apply { deleteOnExit(); writeBytes(wav(seconds = 4)) }
            val out = stdout { main(arrayOf("--cli", wav.path)) }
            assertTrue(out.contains("RAW:     hello world again today"), out)
            assertTrue(out.contains("CLEANED: Hello world again today."), out)
            assertTrue(out.trim().endsWith("--cli: done"), out)
        }
        // With no server running, a missing file fails with `FileNotFoundException` rather than
        // returning.
        assertThrows<java.io.FileNotFoundException> { CliRunner.run("/nonexistent/take.wav") }
    }

    @Test
    fun `sync smoke signs in and prints the dictionary pull`() {
        // A single seeded dictionary row makes the pull print a count of 1 and that row's
        // canonical form.
        LocalBackend(port = 54398).use { server ->
            server.tables["dictionary_entries"] = mutableListOf(
                JSONObject().put("entry_key", "k1").put("canonical", "Sysalia").put("updated_at", "2026-01-01T00:00:00+00:00"),
            )
            val out = stdout { main(arrayOf("--sync-smoke")) }
            assertTrue(out.contains("dictionary pull: 1 entries"), out)
            assertTrue(out.contains("- Sysalia"), out)
        }
    }

    /** A 16 kHz mono 16-bit WAV of a steady tone. */
    private fun wav(seconds: Int): ByteArray {
        // The buffer is the 44-byte header plus 2 bytes per sample. The RIFF size is 36 plus the
        // data bytes, which is the file length minus 8.
        val samples = 16_000 * seconds
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        // Format fields: PCM (1), mono (1), 16,000 Hz, byte rate 32,000 = 16,000 × 2, block align
        // 2, and 16 bits per sample.
        b.putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        // An amplitude of 8000 stays inside the 16-bit range. The speech server only reads the
        // data size, not the samples.
        repeat(samples) { b.putShort((Math.sin(it / 8.0) * 8000).toInt().toShort()) }
        return b.array()
    }
}

package ai.sysalia.windows.util

import ai.sysalia.windows.auth.AppConfig

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * Append-only file logger. Mirrors every line to stderr too.
 */
object Log {
    /**
     * Resolved on first write, so AppConfig is not consulted just by loading Log.
     */
    private val file: Path by lazy { AppConfig.logFile() }
    private val lock = Any()
    fun i(tag: String, message: String) = write("I", tag, message)
    fun w(tag: String, message: String) = write("W", tag, message)

    private fun write(level: String, tag: String, message: String) {
        val line = "${Instant.now()} $level/$tag: $message\n"
        System.err.print(line)
        // The lock keeps whole lines from interleaving in the file when threads log at once.
        synchronized(lock) {
            try {
                file.parent?.let { Files.createDirectories(it) }
                Files.writeString(file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            } catch (_: Throwable) {
                // Failures writing the log file are ignored; the line already went to stderr.
            }
        }
    }
}

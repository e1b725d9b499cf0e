package ai.sysalia.windows.app

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Guards against running two instances at once by locking a file.
 *
 * If this JVM already holds an overlapping lock on the file, tryLock
 * throws OverlappingFileLockException — "already running". A second
 * JVM sees the lock held externally → null → also "already running".
 *
 * The OS releases the lock on process death, so no stale lock remains.
 */
object SingleInstance {

    // Held until release(); the OS also releases on exit.
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    fun tryAcquire(dir: Path): Boolean {
        return try {
            Files.createDirectories(dir)
            val file = dir.resolve("instance.lock")
            val ch = FileChannel.open(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            val got = try { ch.tryLock() } catch (_: OverlappingFileLockException) { null }
            if (got == null) {
                // Without the lock the channel is of no use; closing it keeps the file handle from
                // leaking.
                ch.close()
                false
            } else {
                // Keep the channel open: closing it would also release the lock.
                channel = ch
                lock = got
                true
            }
        } catch (_: Exception) {
            // If anything odd happens, fail-open rather than refuse to start.
            true
        }
    }

    fun release() {
        // Each step has its own try, so a failed lock release still closes the channel; a second
        // release() call does nothing.
        try { lock?.release() } catch (_: Throwable) {}
        try { channel?.close() } catch (_: Throwable) {}
        lock = null
        channel = null
    }
}

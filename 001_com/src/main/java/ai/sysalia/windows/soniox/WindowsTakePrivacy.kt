package ai.sysalia.windows.soniox

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import kotlinx.coroutines.delay

/**
 * Fences a durable take directory before a Soniox attempt is admitted: waits until the journal
 * has created it, then limits it to the current user where the file system allows it.
 */
internal object WindowsTakePrivacy {
    /** Callers bound the wait (withTimeoutOrNull); returns whether the directory exists. */
    suspend fun prepareTakeDir(dir: File): Boolean {
        while (!dir.isDirectory) delay(10)
        // Best effort: NTFS has no POSIX view, and a refused change leaves the directory as is.
        runCatching {
            Files.setPosixFilePermissions(
                dir.toPath(),
                setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                ),
            )
        }
        return dir.isDirectory
    }
}

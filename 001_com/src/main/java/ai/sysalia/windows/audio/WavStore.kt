package ai.sysalia.windows.audio

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Persists WAV files in a directory, each keyed by an id.
 */
class WavStore(private val dir: Path) {

    fun path(id: String): Path = dir.resolve("$id.wav")

    fun exists(id: String): Boolean = Files.exists(path(id))

    /** Writes WAV bytes through a temp file, moved atomically when possible; returns the final path. */
    fun save(id: String, wav: ByteArray): Path {
        Files.createDirectories(dir)
        val target = path(id)
        // The temp file sits beside the target, so the move stays within one directory.
        val tmp = target.resolveSibling("$id.wav.tmp")
        Files.write(tmp, wav)
        // If the atomic move throws for any reason, a plain move that replaces an existing target
        // is used instead.
        runCatching {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
        return target
    }

    fun read(id: String): ByteArray? = runCatching { Files.readAllBytes(path(id)) }.getOrNull()

    fun delete(id: String) {
        runCatching { Files.deleteIfExists(path(id)) }
    }

    /**
     * A missing directory or an undeletable file is ignored, and each file is tried on its own.
     */
    fun wipeAll() {
        runCatching {
            Files.list(dir).use { stream ->
                stream.filter { it.fileName.toString().endsWith(".wav") ||
                    it.fileName.toString().endsWith(".wav.tmp") }
                    .forEach { runCatching { Files.deleteIfExists(it) } }
            }
        }
    }

    companion object {
        fun newId(): String = java.util.UUID.randomUUID().toString().lowercase()
    }
}

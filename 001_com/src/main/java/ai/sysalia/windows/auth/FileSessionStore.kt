package ai.sysalia.windows.auth

import ai.sysalia.windows.platform.SessionCodec
import ai.sysalia.windows.util.Log
import com.telrivio.core.AuthSession
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.Base64

/**
 * File-backed [SessionStore]. Stores the session JSON encrypted with the
 * Windows DPAPI (see [SessionCodec]) when available, written atomically and
 * restricted to the current user. A legacy or plaintext-fallback file (not
 * starting with the DPAPI envelope) is read as plain JSON, so existing
 * sessions keep loading.
 */
class FileSessionStore(
    private val file: Path,
    private val codec: SessionCodec = SessionCodec.platformDefault(),
) : SessionStore {

    /**
     * Any read, decrypt or parse failure returns null, so a corrupt file is treated like no saved
     * session instead of throwing.
     */
    override fun load(): AuthSession? {
        if (!Files.exists(file)) return null
        val raw = runCatching { Files.readString(file) }.getOrNull() ?: return null
        // An envelope that fails to decrypt also yields null here, so its raw text is passed to
        // fromJson as if it were plain JSON.
        val json = decodeEnvelope(raw) ?: raw   // null → legacy plaintext file
        return runCatching { AuthSession.fromJson(json) }.getOrNull()
    }

    override fun save(session: AuthSession?) {
        if (session == null) {
            // A failed delete falls back to emptying the file, which loads as no session;
            // if that also fails, it is logged and sign-out still returns normally.
            runCatching { Files.deleteIfExists(file) }.onFailure {
                runCatching { Files.writeString(file, "") }
                    .onFailure { e -> Log.w("session", "could not clear the saved session: ${e.message}") }
            }
            return
        }
        // This call is outside runCatching, so a failure to create the directory propagates to the
        // caller.
        file.parent?.let { Files.createDirectories(it) }

        val content = encodeEnvelope(session)
            ?: if (codec.encrypts) {
                // Encryption failed — never silently fall back to persisting
                // tokens in plaintext. Token stays in memory only.
                Log.w("session", "DPAPI encryption failed — NOT persisting tokens in plaintext")
                // Nothing is written, so any previous file stays on disk and a later load still
                // returns the older session.
                return
            } else {
                session.toJson()   // codec does not encrypt: store plain JSON
            }

        // Atomic write: temp file + move, so a crash can't leave a truncated session.
        runCatching {
            // For example, session.json becomes session.json.tmp in the same directory.
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, content)
            try {
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: Throwable) {
                // Used when the filesystem cannot move atomically; this replace is not atomic.
                // Write and move errors are swallowed by the surrounding runCatching.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // On filesystems without POSIX attributes, such as NTFS, the call throws and the error is
        // ignored.
        restrictToOwner(file)
    }

    /** Envelope = `SYSALIA-DPAPI-1\n<base64(DPAPI ciphertext)>`, or null on failure. */
    private fun encodeEnvelope(session: AuthSession): String? = runCatching {
        val cipher = codec.encrypt(session.encoded())
        MAGIC + "\n" + Base64.getEncoder().encodeToString(cipher)
    }.getOrNull()

    /** Decoded JSON for an envelope file, null for legacy/plaintext or on failure. */
    private fun decodeEnvelope(raw: String): String? {
        if (!raw.startsWith(MAGIC)) return null
        return runCatching {
            // trim removes the newline after MAGIC and any trailing whitespace, which the Base64
            // decoder would otherwise reject.
            val b64 = raw.substring(MAGIC.length).trim()
            String(codec.decrypt(Base64.getDecoder().decode(b64)), Charsets.UTF_8)
        }.getOrNull()
    }

    /** Best-effort: restrict token file to the current user on POSIX filesystems. */
    private fun restrictToOwner(path: Path) {
        runCatching {
            Files.setPosixFilePermissions(
                path, setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        }
    }

    private companion object {
        /** First line marks a DPAPI-encrypted file; base64 ciphertext follows. */
        const val MAGIC = "SYSALIA-DPAPI-1"
    }
}

package com.telrivio.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Digest-addressed JSON artifact under the owning take.
 *
 * Captures and decodes retain the exact bytes and decoded model. A reference
 * carries only the digest and relative path; it must go through
 * `loadArtifact` before the dictionary can be used.
 */
class DurableDictionarySnapshot private constructor(
    val artifactSha256: String,
    val relativePath: String,
    private val json: String?,
    private val decoded: UserDictionary?,
) {
    fun dictionary(): UserDictionary =
        requireNotNull(decoded) {
            "dictionary artifact must be loaded off the recovery path before use"
        }

    /**
     * Equality ignores the cached bytes and decoded model, so a bare reference equals its loaded
     * counterpart.
     */
    override fun equals(other: Any?) =
        other is DurableDictionarySnapshot &&
                artifactSha256 == other.artifactSha256 &&
                relativePath == other.relativePath

    override fun hashCode(): Int = 31 * artifactSha256.hashCode() + relativePath.hashCode()
    override fun toString(): String = "DurableDictionarySnapshot($artifactSha256)"

    internal fun forceArtifact(takeDirectory: File) {
        val exactJson = requireNotNull(json) {
            "new takes require materialized dictionary bytes"
        }
        val bytes = exactJson.toByteArray(Charsets.UTF_8)
        require(sha256Hex(bytes) == artifactSha256)
        val artifact = artifactFile(takeDirectory)
        // An artifact already at the final name is verified, not rewritten; a digest mismatch
        // throws instead of overwriting it.
        if (artifact.isFile) {
            require(sha256Hex(artifact.readBytes()) == artifactSha256) {
                "dictionary artifact digest mismatch"
            }
            return
        }

        val directory = requireNotNull(artifact.parentFile)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("cannot create dictionary artifact directory")
        }
        // The bytes are forced in a temporary file before the atomic replace, so the final name
        // never holds a partial write.
        val temporary = File(directory, "${artifact.name}.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.flush()
            output.channel.force(true)
        }
        DurableTakeJournalStore.atomicReplace(temporary, artifact)
        DurableTakeJournalStore.forceDirectory(directory)
        // The exact dictionary artifact and its parent chain are forced here.
        DurableTakeJournalStore.forceDirectory(takeDirectory)
    }

    internal fun loadArtifact(takeDirectory: File): DurableDictionarySnapshot {
        // Only a fully materialized instance is returned as is; a reference always rereads from
        // disk.
        if (decoded != null && json != null) return this
        val bytes = artifactFile(takeDirectory).readBytes()
        // The size cap and digest are checked before parsing; a missing file throws from
        // readBytes.
        require(bytes.size <= MAX_BYTES && sha256Hex(bytes) == artifactSha256) {
            "dictionary artifact is missing or corrupt"
        }
        val exactJson = String(bytes, Charsets.UTF_8)
        return DurableDictionarySnapshot(
            artifactSha256,
            relativePath,
            exactJson,
            UserDictionary.fromJson(exactJson),
        )
    }

    private fun artifactFile(takeDirectory: File): File {
        // The path must be exactly the one derived from the digest, so a reference cannot point
        // outside the dictionary directory.
        require(relativePath == artifactPath(artifactSha256)) {
            "invalid dictionary artifact reference"
        }
        return File(takeDirectory, relativePath)
    }

    companion object {
        const val MAX_BYTES = 8 * 1024 * 1024
        private val SHA256 = Regex("[0-9a-f]{64}")

        fun capture(dictionary: UserDictionary): DurableDictionarySnapshot {
            val exactJson = dictionary.toJson()
            val exactBytes = exactJson.toByteArray(Charsets.UTF_8)
            require(exactBytes.size <= MAX_BYTES) {
                "dictionary snapshot exceeds durable cap"
            }
            val digest = sha256Hex(exactBytes)
            return DurableDictionarySnapshot(
                digest,
                artifactPath(digest),
                exactJson,
                UserDictionary(dictionary.all),
            )
        }

        fun decode(json: String): DurableDictionarySnapshot {
            val exactBytes = json.toByteArray(Charsets.UTF_8)
            require(exactBytes.size <= MAX_BYTES) {
                "dictionary snapshot exceeds durable cap"
            }
            val dictionary = UserDictionary.fromJson(json)
            // The digest covers the given string's own bytes rather than a re-serialization, so
            // the artifact stays byte-for-byte identical to the input.
            val digest = sha256Hex(exactBytes)
            return DurableDictionarySnapshot(digest, artifactPath(digest), json, dictionary)
        }

        fun reference(
            artifactSha256: String,
            relativePath: String,
        ): DurableDictionarySnapshot {
            require(SHA256.matches(artifactSha256) && relativePath == artifactPath(artifactSha256))
            return DurableDictionarySnapshot(artifactSha256, relativePath, null, null)
        }

        private fun artifactPath(digest: String) = "dictionary/$digest.json"

        /**
         * Lowercase hex, 64 characters, so the result always matches SHA256.
         */
        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }
}

/*
 * Hashes a raw key into a short stable id, or returns NONE for a null or empty key.
 */
package ai.sysalia.windows.data

import java.security.MessageDigest

/**
 * Opaque short device key: the first 12 hex chars of a SHA-256 over the domain, the salt and the
 * raw key. Keep the domain byte-identical or the same key hashes differently.
 */
object WindowsOpaqueDeviceKey {
    private const val DOMAIN = "sysalia-engage-v1"
    /**
     * A NUL between parts stops different salt/key splits from hashing alike.
     */
    private val SEPARATOR = 0.toChar().toString()

    const val NONE = "none"

    fun of(rawKey: String?, salt: String): String {
        if (rawKey.isNullOrEmpty()) return NONE
        val bytes = "$DOMAIN$SEPARATOR$salt$SEPARATOR$rawKey".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two hex digits, so the 12 chars are the first 6 bytes.
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 12)
    }
}

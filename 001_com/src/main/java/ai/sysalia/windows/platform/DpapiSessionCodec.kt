package ai.sysalia.windows.platform

/**
 * Encrypts the session data at rest with DPAPI.
 */
object DpapiSessionCodec : SessionCodec {
    /**
     * The output is readable only by the same Windows user. A DPAPI failure throws
     * IllegalStateException.
     */
    override fun encrypt(plain: ByteArray): ByteArray = Dpapi.protect(plain)

    override fun decrypt(cipher: ByteArray): ByteArray = Dpapi.unprotect(cipher)
}

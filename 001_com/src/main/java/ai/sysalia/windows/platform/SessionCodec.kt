package ai.sysalia.windows.platform

/**
 * Encrypts/decrypts the persisted session blob at rest. Routes through
 * Windows DPAPI ([Dpapi]) when it is available.
 */
interface SessionCodec {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(cipher: ByteArray): ByteArray

    /** Whether this codec actually encrypts its input. */
    val encrypts: Boolean get() = true

    /**
     * Without DPAPI the blob is stored as given. Check [encrypts] before treating stored bytes as
     * protected.
     */
    companion object {
        /**
         * Pick the best codec for the host: [DpapiSessionCodec] when DPAPI
         * is available, otherwise an identity codec.
         */
        fun platformDefault(): SessionCodec =
            if (Dpapi.isAvailable) DpapiSessionCodec else IdentitySessionCodec
    }
}

package ai.sysalia.windows.platform

/** Plaintext passthrough. */
object IdentitySessionCodec : SessionCodec {
    override val encrypts: Boolean = false
    /**
     * Returns the same array, so changes to the input show in the output.
     */
    override fun encrypt(plain: ByteArray) = plain
    override fun decrypt(cipher: ByteArray) = cipher
}

/*
 * Checks Ed25519 signatures with the JDK's own provider. verify base64-decodes the signature and a
 * raw public key, and publicKeyFromRaw turns the 32 key bytes into an EdECPoint-based spec and a
 * JCA key. A Signature instance then checks the data against that key. Every failure along this
 * path ends as false instead of an exception, including a wrong key length or bad base64.
 */
package ai.sysalia.windows.update

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.EdECPoint
import java.security.spec.EdECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.util.Base64

/**
 * Verifies an Ed25519 signature over the given bytes against the bundled release public key.
 *
 * Uses the JDK's stock "Ed25519" provider, so no Bouncy Castle dependency.
 */
object Ed25519Verifier {

    /** Raw 32-byte Ed25519 release public key, base64. */
    const val PUBLIC_KEY_BASE64 = "fx+LugCR4JmCLMRlbLF0ZiGzvsUFlodK9ImjRbgxoaE="

    /** True if [signatureBase64] is a valid Ed25519 signature over [data] for [publicKeyBase64]. */
    fun verify(
        data: ByteArray,
        signatureBase64: String,
        publicKeyBase64: String = PUBLIC_KEY_BASE64,
    ): Boolean {
        return try {
            // Both strings are trimmed first, so surrounding whitespace or newlines do not make
            // base64 decoding fail.
            val signature = Base64.getDecoder().decode(signatureBase64.trim())
            val rawKey = Base64.getDecoder().decode(publicKeyBase64.trim())
            val publicKey = publicKeyFromRaw(rawKey)
            Signature.getInstance("Ed25519").run {
                initVerify(publicKey)
                update(data)
                verify(signature)
            }
        } catch (_: Throwable) {
            // Any malformed key/signature/encoding is treated as a failed verification.
            false
        }
    }

    /** Decode a raw 32-byte Ed25519 public key into a JCA [PublicKey]. */
    private fun publicKeyFromRaw(raw: ByteArray): PublicKey {
        // The IllegalArgumentException thrown here is caught in verify and becomes false.
        require(raw.size == 32) { "Ed25519 public key must be 32 bytes, got ${raw.size}" }
        // RFC 8032: little-endian encoding; the top bit of the last byte is the sign of x.
        val le = raw.clone()
        // The x-parity bit is read before it is masked off, since clearing it first would lose it;
        // a last byte of 0x85 gives xOdd true and leaves 0x05.
        val xOdd = (le[31].toInt() and 0x80) != 0
        le[31] = (le[31].toInt() and 0x7F).toByte()
        // Convert little-endian to the big-endian BigInteger the JDK expects for y.
        val y = BigInteger(1, le.reversed().toByteArray())
        val point = EdECPoint(xOdd, y)
        val spec = EdECPublicKeySpec(NamedParameterSpec.ED25519, point)
        return KeyFactory.getInstance("Ed25519").generatePublic(spec)
    }
}

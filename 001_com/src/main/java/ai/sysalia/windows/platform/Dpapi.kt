package ai.sysalia.windows.platform

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Crypt32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinCrypt

/**
 * DPAPI wrapper used by [DpapiSessionCodec]: `CryptProtectData` / `CryptUnprotectData` scoped to
 * the calling user, with no entropy parameter and UI forbidden.
 */
object Dpapi {

    /**
     * With this flag DPAPI fails instead of showing a prompt, which suits a background caller.
     */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 0x1

    /** Best-effort probe: is DPAPI usable in this JVM (i.e. are JNA's native bindings loadable)? */
    val isAvailable: Boolean by lazy {
        runCatching {
            Crypt32.INSTANCE // forces the JNA load
            Kernel32.INSTANCE
            true
        }.getOrDefault(false)
    }

    fun protect(plain: ByteArray): ByteArray = crypt(plain) { input, output ->
        Crypt32.INSTANCE.CryptProtectData(
            input,
            null,
            null,
            null,
            null,
            CRYPTPROTECT_UI_FORBIDDEN,
            output,
        )
    }

    /**
     * No machine-scope flag is passed, so only blobs protected by the same Windows user decrypt
     * here.
     */
    fun unprotect(cipher: ByteArray): ByteArray = crypt(cipher) { input, output ->
        Crypt32.INSTANCE.CryptUnprotectData(
            input,
            null,
            null,
            null,
            null,
            CRYPTPROTECT_UI_FORBIDDEN,
            output,
        )
    }

    /** Runs [call] over a blob pair and frees the output buffer DPAPI allocated. */
    private inline fun crypt(
        data: ByteArray,
        call: (input: WinCrypt.DATA_BLOB, output: WinCrypt.DATA_BLOB) -> Boolean,
    ): ByteArray {
        val input = WinCrypt.DATA_BLOB(data)
        val output = WinCrypt.DATA_BLOB()
        try {
            // The message is built only on failure, right after the call, so GetLastError still
            // reflects it.
            check(call(input, output)) {
                "DPAPI failed (Win32 error ${Kernel32.INSTANCE.GetLastError()})"
            }
            // getData copies the bytes out of native memory, which is why this runs before the
            // finally frees the buffer.
            return output.getData()
        } finally {
            // Runs on success and failure alike. pbData stays null when DPAPI allocated nothing.
            output.pbData?.let { pointer: Pointer -> Kernel32.INSTANCE.LocalFree(pointer) }
        }
    }
}

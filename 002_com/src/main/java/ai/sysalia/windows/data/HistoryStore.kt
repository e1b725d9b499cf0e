/*
 * Gives callers the machine name normalized by OriginDevice, read from the environment only on
 * first use.
 */
package ai.sysalia.windows.data

import com.telrivio.core.OriginDevice

// Cached once per process; falls back from COMPUTERNAME to HOSTNAME.
private val cachedOriginDeviceName: String by lazy {
    // When neither variable is set, null is passed to normalizedName.
    val raw = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")
    OriginDevice.normalizedName(raw)
}

fun originDeviceName(): String = cachedOriginDeviceName

package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakeOwner

/**
 * Data class equality compares owner, the whole takeIds set and payloadTrusted.
 */
data class WindowsOwnerPurgeIntent(
    val owner: DurableTakeOwner,
    val takeIds: Set<String>,
    val payloadTrusted: Boolean = true,
)

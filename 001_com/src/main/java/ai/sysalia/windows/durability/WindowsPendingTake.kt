package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.DurableTakeState

/**
 * Both timestamps are epoch milliseconds; stableSlateId may be null, and message defaults to null.
 */
data class WindowsPendingTake(
    val takeId: String,
    val createdAtEpochMs: Long,
    val purpose: DurableTakePurpose,
    val stableSlateId: String?,
    val status: DurableTakeState,
    val autoRetryExpiresAtEpochMs: Long,
    val message: String? = null,
)

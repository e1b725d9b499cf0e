/*
 * Immutable record of a pending take: its id, purpose, state, optional slate id and message, and
 * its creation and auto-retry expiry times in epoch milliseconds.
 */
package ai.sysalia.windows.durability

import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.DurableTakeState

data class WindowsPendingTake(
    val takeId: String,
    val createdAtEpochMs: Long,
    val purpose: DurableTakePurpose,
    val stableSlateId: String?,
    val status: DurableTakeState,
    val autoRetryExpiresAtEpochMs: Long,
    val message: String? = null,
)

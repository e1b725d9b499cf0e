/*
 * Bundles a recovered take for delivery: its result, owner, purpose, formatting mode, WAV bytes
 * and duration in seconds, plus optional slate id and app label.
 */
package ai.sysalia.windows.durability

import com.telrivio.core.DictationResult
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.FormattingMode

data class WindowsRecoveredDelivery(
    val takeId: String,
    val owner: DurableTakeOwner,
    val purpose: DurableTakePurpose,
    val stableSlateId: String?,
    val result: DictationResult,
    val wav: ByteArray,
    val formattingMode: FormattingMode,
    val durationSec: Double,
    val appLabel: String? = null,
)

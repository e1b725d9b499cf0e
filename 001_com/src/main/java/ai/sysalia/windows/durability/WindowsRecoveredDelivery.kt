package ai.sysalia.windows.durability

import com.telrivio.core.DictationResult
import com.telrivio.core.DurableTakeOwner
import com.telrivio.core.DurableTakePurpose
import com.telrivio.core.FormattingMode

/**
 * Generated equals and hashCode compare the wav ByteArray by reference, not by its bytes.
 */
data class WindowsRecoveredDelivery(
    val takeId: String,
    val owner: DurableTakeOwner,
    val purpose: DurableTakePurpose,
    val stableSlateId: String?,
    val result: DictationResult,
    val wav: ByteArray,
    val formattingMode: FormattingMode,
    val durationSec: Double,
)

/*
 * Starts two expiries at once. One watches a flow that still holds its chip, which must end as
 * null. The other watches a flow that gets a newer chip after 100 ms, and that newer chip must
 * survive. Joining both ensures every wait has ended before the asserts run.
 */
package ai.sysalia.windows.app

import ai.sysalia.windows.ui.LearnedChip
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The HUD's Learned chip clears itself after its wait, but never clears a newer chip that replaced it. */
class LearnedChipExpiryTest {
    @Test
    fun chipExpiresUnlessReplacedMeanwhile() = runBlocking {
        val shown = LearnedChip(listOf("Sysalia"))
        val shownFlow = MutableStateFlow<LearnedChip?>(shown)
        val replaced = LearnedChip(listOf("Telrivio"))
        val replacedFlow = MutableStateFlow<LearnedChip?>(replaced)
        val expiries = listOf(
            launch { LearnedChipExpiry(shownFlow, shown).run() },
            launch { LearnedChipExpiry(replacedFlow, replaced).run() },
        )
        // The test depends on this delay being shorter than the expiry's wait, so the swap lands
        // before that expiry looks at its flow.
        delay(100)
        val newer = LearnedChip(listOf("Telrivio", "Soniox"))
        replacedFlow.value = newer
        expiries.forEach { it.join() }
        assertNull(shownFlow.value)
        // `assertSame` requires the very instance that was set, not merely an equal chip.
        assertSame(newer, replacedFlow.value)
    }
}

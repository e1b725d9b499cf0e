/*
 * Checks the label of the chip that reports terms newly added to the dictionary.
 */
package ai.sysalia.windows.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LearnedChipTest {
    @Test
    fun chipNamesThreeTermsAndCountsTheRest() {
        // Blank terms are dropped before the label is built.
        assertEquals("Added ‘Kubernetes’ to dictionary", LearnedChip.forCreated(listOf("Kubernetes", " "))!!.label)
        // Only the first three terms are named, and the rest are counted.
        assertEquals("Added ‘a’, ‘b’, ‘c’ to dictionary +2", LearnedChip.forCreated(listOf("a", "b", "c", "d", "e"))!!.label)
        // No chip is made when every term is blank.
        assertNull(LearnedChip.forCreated(listOf("", "  ")))
    }
}

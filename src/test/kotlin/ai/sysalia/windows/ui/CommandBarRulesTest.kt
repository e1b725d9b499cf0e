/*
 * Pins the command bar's two pure rules: when the bar may show, and which window size it takes for
 * each combination of expanded, transparent and custom row count.
 */
package ai.sysalia.windows.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandBarRulesTest {
    @Test
    fun barShowsOnlyWhenEnabledOnboardedAndIdle() {
        // The bar shows only when all three conditions hold, and each following assertion flips
        // exactly one of them.
        assertTrue(CommandBarPolicy.shouldShow(enabled = true, onboardingComplete = true, dictationActive = false))
        assertFalse(CommandBarPolicy.shouldShow(enabled = false, onboardingComplete = true, dictationActive = false))
        assertFalse(CommandBarPolicy.shouldShow(enabled = true, onboardingComplete = false, dictationActive = false))
        assertFalse(CommandBarPolicy.shouldShow(enabled = true, onboardingComplete = true, dictationActive = true))
    }

    @Test
    fun windowSizeFollowsStateAndCustomRows() {
        assertEquals(CommandBarWindowSizing.Size(320, 138), CommandBarWindowSizing.size(expanded = false, transparent = true))
        assertEquals(CommandBarWindowSizing.Size(480, 218), CommandBarWindowSizing.size(expanded = true, transparent = true))
        // Two custom rows raise the expanded transparent height from 218 to 326, which is 54 per
        // row.
        assertEquals(CommandBarWindowSizing.Size(480, 326), CommandBarWindowSizing.size(expanded = true, transparent = true, customRows = 2))
        // Without transparency the expanded size is 320 by 90, and the custom rows add nothing.
        assertEquals(CommandBarWindowSizing.Size(320, 90), CommandBarWindowSizing.size(expanded = true, transparent = false, customRows = 2))
        assertEquals(CommandBarWindowSizing.Size(120, 26), CommandBarWindowSizing.size(expanded = false, transparent = false))
    }
}

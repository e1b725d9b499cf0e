/*
 * Checks the free-tier quota rules (blocking, the near-cap warning and the fraction used) and the
 * dialog and usage text built from them.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.QuotaCopy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class QuotaCopyTest {
    @Test
    fun gateBlocksFreeAtTheCapAndWarnsFromNinetyPercent() {
        // Free users are blocked once their words reach the limit.
        assertTrue(QuotaCopy.isBlocked(isPro = false, wordsThisWeek = 2000, weeklyLimit = 2000))
        assertFalse(QuotaCopy.isBlocked(isPro = true, wordsThisWeek = 5000, weeklyLimit = 2000))
        // A limit of 0 blocks nothing, even for free users.
        assertFalse(QuotaCopy.isBlocked(isPro = false, wordsThisWeek = 5000, weeklyLimit = 0))
        // The warning runs from 90% of the cap (1800 of 2000) up to, but not including, the cap
        // itself.
        assertTrue(QuotaCopy.nearCap(1800, 2000))
        assertFalse(QuotaCopy.nearCap(1799, 2000))
        assertFalse(QuotaCopy.nearCap(2000, 2000))
        // The fraction is capped at 1, and it is 0 when the limit is 0.
        assertEquals(1f, QuotaCopy.fractionUsed(3000, 2000))
        assertEquals(0f, QuotaCopy.fractionUsed(3000, 0))
    }

    @Test
    fun dialogAndUsageCopy() {
        assertEquals("You're almost at your free weekly limit.", QuotaCopy.dialogTitle(true))
        assertEquals("You've hit your free weekly limit.", QuotaCopy.dialogTitle(false))
        assertEquals(
            "You're close to your 2,000-word weekly free limit. Upgrade to Pro for unlimited dictation.",
            QuotaCopy.dialogBody(true, "", 2000),
        )
        // A parseable reset time adds a "wait" clause naming the day, and an unparseable one such
        // as "soon" drops that clause.
        assertEquals(
            "You've used all your free words this week. Upgrade to Pro for unlimited dictation, or wait — your free words reset Mon, Jun 1.",
            QuotaCopy.dialogBody(false, "2026-06-01T10:00:00Z", 2000),
        )
        assertEquals("You've used all your free words this week. Upgrade to Pro for unlimited dictation.", QuotaCopy.dialogBody(false, "soon", 2000))
        assertEquals("9,607 of 10,000 words this week", QuotaCopy.weeklyUsageLine(9607, 10000))
        // The offset is applied: 23:30 at -02:00 is 01:30 UTC on Jun 1, so the day shown is Mon,
        // Jun 1.
        assertEquals("Mon, Jun 1", QuotaCopy.resetDay("2026-05-31T23:30:00-02:00"))
        // A timestamp without an offset gives null.
        assertNull(QuotaCopy.resetDay("2026-06-01T10:00:00"))
        assertEquals("Free weekly limit reached. Upgrade at dictation.example", QuotaCopy.upsell(""))
    }
}

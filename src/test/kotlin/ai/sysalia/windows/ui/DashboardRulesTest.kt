/*
 * Checks the pure helpers behind the dashboard: the stats math for words per minute, time saved,
 * streaks and heatmap, the referral status lines, and how the dictionary form parses variants and
 * filters rows.
 */
package ai.sysalia.windows.ui

import ai.sysalia.windows.billing.ReferralCopy
import ai.sysalia.windows.data.StatsMath
import com.telrivio.core.EntryId
import com.telrivio.core.EntryProvenance
import com.telrivio.core.SupabaseSync
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DashboardRulesTest {
    @Test
    fun statsMath() {
        // 300 words over 120 seconds is 2 minutes, which gives 150 words per minute.
        assertEquals(150, StatsMath.estimatedWPM(300, 120.0))
        assertEquals(0, StatsMath.estimatedWPM(300, 0.5))
        assertEquals(8, StatsMath.minutesSaved(350, 120.0))
        assertEquals(0, StatsMath.minutesSaved(10, 600.0))
        // Labels read in minutes below an hour, in bare hours on a whole hour, and as hours plus
        // minutes otherwise, so 198 becomes 3h 18m.
        assertEquals("≈47 min saved", StatsMath.minutesSavedLabel(47))
        assertEquals("≈2h saved", StatsMath.minutesSavedLabel(120))
        assertEquals("≈3h 18m saved", StatsMath.minutesSavedLabel(198))
        // Today not yet dictated: the streak counts back from yesterday.
        assertEquals(2, StatsMath.streak(setOf(8L, 9L), 10L))
        // Yesterday (day 9) has no dictation, so a dictation on day 7 does not carry the streak.
        assertEquals(0, StatsMath.streak(setOf(7L), 10L))
        // The 7 cells run from day 4 to day 10, oldest first: day 4 holds 5, day 6 holds 7, day 10
        // holds 3, and days with no entry are 0.
        assertEquals(listOf(5, 0, 7, 0, 0, 0, 3), StatsMath.heatmapCells(mapOf(10L to 3, 6L to 7, 4L to 5), 1, 10L))
        assertEquals(0.08f, StatsMath.heatmapOpacity(0))
        assertEquals(0.7f, StatsMath.heatmapOpacity(400))
    }

    @Test
    fun referralCopy() {
        val s = SupabaseSync.ReferralState("abc", 1, 2, 10, 1000, 1, "2026-07-14T12:00:00Z")
        assertEquals("1 friend joined", ReferralCopy.progress(s))
        assertEquals("2 invites pending", ReferralCopy.pending(s))
        assertEquals("1 month of Pro earned", ReferralCopy.rewards(s))
        assertEquals("Pro until Jul 14, 2026", ReferralCopy.proUntil(s))
        // With zero counts and no end date, every line except the progress line drops to null
        // instead of showing a zero.
        val fresh = s.copy(qualifiedCount = 0, pendingCount = 0, proMonthsEarned = 0, complimentaryUntil = null)
        assertEquals("0 friends joined", ReferralCopy.progress(fresh))
        assertNull(ReferralCopy.pending(fresh))
        assertNull(ReferralCopy.rewards(fresh))
        assertNull(ReferralCopy.proUntil(fresh))
    }

    @Test
    fun dictionaryFormParsesVariantsAndFilters() {
        // Splits on commas, trims each piece and drops the empty ones.
        assertEquals(listOf("a", "b", "c"), DictionaryForm.parseVariants("a, b ,,c "))
        val rows = listOf(
            DictEditRow(EntryId("1"), "New York", listOf("NYC"), false, EntryProvenance.manual),
            DictEditRow(EntryId("2"), "Kubernetes", listOf("cube entities"), true, EntryProvenance.learned),
        )
        assertEquals(listOf("New York"), DictionaryForm.filterRows(rows, " york ").map { it.canonical })
        // Matching ignores case and surrounding spaces, and it also checks variants, so CUBE finds
        // Kubernetes through the variant "cube entities".
        assertEquals(listOf("Kubernetes"), DictionaryForm.filterRows(rows, "CUBE").map { it.canonical })
        // A blank query returns every row.
        assertEquals(rows, DictionaryForm.filterRows(rows, "  "))
    }
}

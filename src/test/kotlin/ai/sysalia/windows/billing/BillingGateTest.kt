/*
 * Checks the weekly-limit gate that decides whether a new take may start. Each check seeds a local
 * backend with this week's usage row, builds a fresh BillingStore, waits for its refresh and
 * passes the published state to QuotaCopy.shouldBlockStart. A subscriptions row added partway
 * through persists for the later checks and turns the account Pro.
 */
package ai.sysalia.windows.billing

import ai.sysalia.windows.FixedTokens
import ai.sysalia.windows.LocalBackend
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BillingGateTest {
    /**
     * The Monday of the current UTC week as an ISO date, so the seeded usage row falls in this
     * week; previousOrSame keeps a Monday itself.
     */
    private val week = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()

    /**
     * Each call replaces only the usage table, so other tables such as subscriptions survive
     * between calls. join waits for the refresh before state is read, and the !! fails the test if
     * nothing was published.
     */
    private fun state(backend: LocalBackend, words: Int) = runBlocking {
        backend.tables["usage_weekly"] = mutableListOf(JSONObject().put("week_start", week).put("words", words))
        val store = BillingStore(backend.config, FixedTokens, OkHttpClient(), CoroutineScope(Dispatchers.IO))
        store.refresh().join()
        store.state.value!!
    }

    @Test
    fun freeAccountIsBlockedFromStartingAtTheWeeklyLimit() {
        LocalBackend().use { backend ->
            val below = state(backend, 1_999)
            assertFalse(below.isPro)
            assertEquals("Free", below.planLabel)
            assertEquals(2_000, below.weeklyLimit)
            assertFalse(QuotaCopy.shouldBlockStart(below.isPro, below.wordsThisWeek, below.weeklyLimit, isRecording = false))

            // 2,000 words equals the limit of 2,000, and that already blocks, so the limit itself
            // counts as reached.
            val at = state(backend, 2_000)
            assertTrue(QuotaCopy.shouldBlockStart(at.isPro, at.wordsThisWeek, at.weeklyLimit, isRecording = false))
            // A take already running is never cut off by the gate.
            assertFalse(QuotaCopy.shouldBlockStart(at.isPro, at.wordsThisWeek, at.weeklyLimit, isRecording = true))

            // Stays in the backend for every later state call, so the next store sees an active
            // subscription alongside the same 2,000 words.
            backend.tables["subscriptions"] = mutableListOf(JSONObject().put("status", "active"))
            val pro = state(backend, 2_000)
            assertTrue(pro.isPro)
            assertFalse(QuotaCopy.shouldBlockStart(pro.isPro, pro.wordsThisWeek, pro.weeklyLimit, isRecording = false))
        }
    }
}

/*
 * Checks that InsightsStore.refresh publishes the insights fetched after ensureRefresh finishes.
 * The fake ensureRefresh waits 50 ms before it sets generatedAt, so a store that fetched before or
 * during that wait would publish a null timestamp.
 */
package ai.sysalia.windows.insights

import com.telrivio.core.InsightSet
import com.telrivio.core.VocabProgress
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InsightsStoreTest {
    /** Insights that the refresh request generates are the ones published. */
    @Test
    fun refreshPublishesTheInsightsThatItsRequestGenerated() = runBlocking {
        var generatedAt: String? = null
        // The store runs in runBlocking's own scope, and refresh().join() waits for the whole
        // refresh before the assert.
        val store = InsightsStore(
            scope = this,
            fetchInsights = { InsightSet(emptyList(), generatedAt, null) },
            fetchVocabulary = { emptyList() },
            fetchProgress = { VocabProgress.empty },
            ensureRefresh = { delay(50); generatedAt = "2026-12-18T10:00:00Z"; true },
            commitPicksFn = { _, _ -> null },
            dismissInsightFn = { false },
            dismissTightenFn = { false },
        )
        store.refresh().join()
        assertEquals("2026-12-18T10:00:00Z", store.insights.value?.generatedAt)
    }
}

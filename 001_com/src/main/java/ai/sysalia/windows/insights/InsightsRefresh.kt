package ai.sysalia.windows.insights

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the insights (asking for a refresh and reloading them if they were never generated), then
 * the vocabulary, progress and due reviews. Results are applied only if [gen] is still the current
 * generation; a failed fetch leaves the previous value in place.
 */
internal class InsightsRefresh(private val gen: Int, private val store: InsightsStore) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var insights = runCatching { store.fetchInsights() }.getOrNull()
        // Insights that were never generated: request a refresh and reload them if it was started.
        if (insights != null && insights.generatedAt == null && gen == store.generation.get()) {
            // A failed refresh request counts as not started, so the first load stands.
            val started = runCatching { store.ensureRefresh() }.getOrNull() ?: false
            // Rechecked because ensureRefresh suspended and a newer generation may have begun.
            if (started && gen == store.generation.get()) {
                runCatching { store.fetchInsights() }.getOrNull()?.let { insights = it }
            }
        }

        val vocabulary = runCatching { store.fetchVocabulary() }.getOrNull()
        val progress = runCatching { store.fetchProgress() }.getOrNull()
        val due = runCatching { store.fetchDueReviews() }.getOrNull()

        // Checked once after all fetches so a stale generation never overwrites newer state; null
        // results keep previous values.
        if (gen != store.generation.get()) return
        insights?.let { store._insights.value = it }
        vocabulary?.let { store._vocabulary.value = it }
        progress?.let { store._vocabProgress.value = it }
        due?.let { store._dueReviews.value = it }
    }
}

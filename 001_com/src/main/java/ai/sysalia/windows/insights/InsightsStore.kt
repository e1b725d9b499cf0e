package ai.sysalia.windows.insights

import com.telrivio.core.InsightCluster
import com.telrivio.core.InsightSet
import com.telrivio.core.ReviewItem
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import com.telrivio.core.VocabItem
import com.telrivio.core.VocabProgress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Holds the signed-in user's insights (including the Tighten suggestions),
 * learned-word vocabulary, vocabulary progress and due reviews as state flows.
 *
 * [commitPicks]/[commitCut] return the scoring [VocabProgress.Reward] and
 * publish its progress into [_vocabProgress] before refreshing the rest.
 *
 * Every backend call is injected through the constructor.
 */
class InsightsStore(
  private val scope: CoroutineScope,
  internal val fetchInsights: suspend () -> InsightSet?,
  internal val fetchVocabulary: suspend () -> List<VocabItem>?,
  internal val fetchProgress: suspend () -> VocabProgress?,
  internal val ensureRefresh: suspend () -> Boolean?,
  private val commitPicksFn: suspend (clusterId: String, words: List<String>) -> VocabProgress.Reward?,
  /** Retires the cluster's weak words. Returns the scoring
   * [VocabProgress.Reward], or null on failure. Defaults to a no-op. */
  private val commitCutFn: suspend (clusterId: String, weak: String) -> VocabProgress.Reward? = { _, _ -> null },
  private val dismissInsightFn: suspend (clusterId: String) -> Boolean,
  private val dismissTightenFn: suspend (id: String) -> Boolean,
  /** Retires a single learned word of the given [kind]. Defaults to a no-op. */
  private val retireVocabFn: suspend (word: String, kind: String) -> Boolean = { _, _ -> false },
  /** Fetches the review items that are due. Defaults to an empty list. */
  internal val fetchDueReviews: suspend () -> List<ReviewItem> = { emptyList() },
  /** Marks a review item as done. Defaults to a no-op. */
  private val markReviewedFn: suspend (word: String) -> Boolean = { false },
) {
  internal val _insights = MutableStateFlow<InsightSet?>(null)
  val insights: StateFlow<InsightSet?> = _insights.asStateFlow()

  internal val _vocabulary = MutableStateFlow<List<VocabItem>>(emptyList())
  val vocabulary: StateFlow<List<VocabItem>> = _vocabulary.asStateFlow()

  internal val _vocabProgress = MutableStateFlow(VocabProgress.empty)
  val vocabProgress: StateFlow<VocabProgress> = _vocabProgress.asStateFlow()

  /** Due reviews; empty until loaded or when none are due. */
  internal val _dueReviews = MutableStateFlow<List<ReviewItem>>(emptyList())
  val dueReviews: StateFlow<List<ReviewItem>> = _dueReviews.asStateFlow()

  private var job: Job? = null

  /** Monotonic token identifying the newest refresh; bumped by [refresh] and [clear]. */
  internal val generation = AtomicInteger(0)

  /**
   * Cancels the previous refresh and starts a new one under a fresh
   * generation. Results published from a refresh are only applied while its
   * generation is still the newest, so a stale refresh cannot overwrite
   * newer state or state emptied by [clear].
   */
  fun refresh(): Job {
    // Cancelling the launched coroutine also cancels its async children, so the fetches of a
    // superseded refresh stop too.
    job?.cancel()
    // Taken before launching; a later refresh or clear() bumps it, and this run's results are then
    // dropped.
    val gen = generation.incrementAndGet()
    val refresh = scope.launch {
      // All five calls start together, but the insight set is fetched only once the refresh
      // request has finished, so insights that it generates are read. The ensure result is
      // discarded, and a failure or null is swallowed.
      val ensure = async { runCatching { ensureRefresh() }.getOrNull() }
      val set = async { ensure.await(); runCatching { fetchInsights() }.getOrNull() }
      val vocab = async { runCatching { fetchVocabulary() }.getOrNull() }
      val progress = async { runCatching { fetchProgress() }.getOrNull() }
      val dueResult = async { runCatching { fetchDueReviews() }.getOrNull() }

      // Publishing the insight set waits for this call to finish.
      ensure.await()
      val setResult = set.await()
      if (setResult != null && gen == generation.get()) _insights.value = setResult

      // Each fetch is independent: a failed vocab fetch never hides the
      // insight set, and vice versa.
      val vocabResult = vocab.await()
      val progressResult = progress.await()
      if (gen == generation.get()) {
        if (vocabResult != null) {
          // A failed progress fetch keeps the previously-published progress.
          _vocabulary.value = vocabResult
          // Progress is only published alongside a fresh vocabulary list, so when the vocabulary
          // fetch fails, new progress is dropped too.
          _vocabProgress.value = progressResult ?: _vocabProgress.value
        }
        // else: vocab unknown this round — keep the last-known words.
      }
      // A null here (failed fetch) keeps the previously published due list.
      val due = dueResult.await()
      if (due != null && gen == generation.get()) {
        _dueReviews.value = due
      }
    }
    // Kept so the next refresh() or clear() can cancel it.
    job = refresh
    return refresh
  }

  /**
   * Save the picks; on success the reward's progress is published
   * immediately, then a refresh is awaited. Returns null when [words] is
   * empty or the call fails.
   */
  suspend fun commitPicks(cluster: InsightCluster, words: List<String>): VocabProgress.Reward? {
    if (words.isEmpty()) return null
    // A thrown exception and a null result are treated alike: nothing is published and null is
    // returned.
    val ok = runCatching { commitPicksFn(cluster.id, words) }.getOrNull() ?: return null
    // Published before the refresh so the reward shows at once; the refresh's own progress fetch
    // may replace it afterwards.
    _vocabProgress.value = ok.progress
    // If another refresh cancels this one, join returns once the cancellation completes.
    refresh().join()
    return ok
  }

  /**
   * Retire the cluster's weak words; on success the reward's progress is
   * published immediately, then a refresh is awaited.
   */
  suspend fun commitCut(cluster: InsightCluster): VocabProgress.Reward? {
    // Unlike commitPicks, there is no empty check; the weak words are passed as they are.
    val ok = runCatching { commitCutFn(cluster.id, cluster.weak) }.getOrNull() ?: return null
    _vocabProgress.value = ok.progress
    refresh().join()
    return ok
  }

  /**
   * Dismiss a single cluster; on success a full refresh is awaited.
   */
  suspend fun dismiss(cluster: InsightCluster): Boolean {
    // An exception counts as false, and no refresh runs then.
    val ok = runCatching { dismissInsightFn(cluster.id) }.getOrDefault(false)
    if (ok) refresh().join()
    return ok
  }

  /**
   * Dismiss one tighten suggestion; it drops from the published set right
   * away, and on success a full refresh is awaited.
   */
  suspend fun dismissTighten(id: String): Boolean {
    // The suggestion is removed before the call. If the call fails, it stays removed until a later
    // refresh republishes the set.
    _insights.value?.let { set ->
      if (set.tighten.any { it.id == id }) {
        _insights.value = set.copy(tighten = set.tighten.filterNot { it.id == id })
      }
    }
    val ok = runCatching { dismissTightenFn(id) }.getOrDefault(false)
    if (ok) refresh().join()
    return ok
  }

  /**
   * Remove one learned word. Optimistically drops it (case-insensitive word,
   * same kind) from the published list; on success a full refresh is awaited.
   */
  suspend fun retireVocab(word: String, kind: String): Boolean {
    // Example: retiring "Apple" of kind "noun" drops "apple"/"noun" but keeps "apple"/"verb". The
    // list is not restored if the call fails.
    _vocabulary.value = _vocabulary.value.filterNot {
      it.word.equals(word, ignoreCase = true) && it.kind == kind
    }
    val ok = runCatching { retireVocabFn(word, kind) }.getOrDefault(false)
    if (ok) refresh().join()
    return ok
  }

  /**
   * Mark a review item done. If the call succeeds, the due list is re-fetched
   * and published unless a newer refresh or [clear] happened meanwhile.
   * Returns the call's result, or false if it failed.
   */
  suspend fun markReviewed(word: String): Boolean {
    val posted = runCatching { markReviewedFn(word) }
    // Only an exception stops here; a false result still re-fetches the due list.
    if (posted.isFailure) return false
    // Same generation guard as every other update of dueReviews.
    val gen = generation.get()
    runCatching { fetchDueReviews() }.getOrNull()?.let { due ->
      if (gen == generation.get()) _dueReviews.value = due
    }
    // Reports the call's own result, whether or not the re-fetch succeeded.
    return posted.getOrDefault(false)
  }

  fun clear() {
    job?.cancel()
    // Bumped before emptying the flows, so guarded results from an in-flight refresh are rejected
    // rather than repopulating them.
    generation.incrementAndGet()
    _insights.value = null
    _vocabulary.value = emptyList()
    _vocabProgress.value = VocabProgress.empty
    _dueReviews.value = emptyList()
  }

  /**
   * Production wiring: every call goes to the backend described by [config],
   * authorised through [tokens] and sent with [httpClient].
   */
  constructor(
    config: SupabaseConfig,
    tokens: TokenProvider,
    httpClient: OkHttpClient,
    scope: CoroutineScope,
  ) : this(
    scope = scope,
    fetchInsights = insightsFetcher(config, tokens, httpClient),
    fetchVocabulary = vocabFetcher(config, tokens, httpClient),
    fetchProgress = progressFetcher(config, tokens, httpClient),
    ensureRefresh = refreshChecker(config, tokens, httpClient),
    commitPicksFn = commitPicksCall(config, tokens, httpClient),
    commitCutFn = commitCutCall(config, tokens, httpClient),
    dismissInsightFn = dismissInsightCall(config, tokens, httpClient),
    dismissTightenFn = dismissTightenCall(config, tokens, httpClient),
    retireVocabFn = retireVocabCall(config, tokens, httpClient),
    fetchDueReviews = dueReviewsFetcher(config, tokens, httpClient),
    markReviewedFn = markReviewedCall(config, tokens, httpClient),
  )

  /** Backend calls of the production constructor, one per `*Action` class of this package. */
  private companion object {
    fun insightsFetcher(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend () -> InsightSet? =
      { FetchInsightsAction(c, t, h)() }
    fun vocabFetcher(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend () -> List<VocabItem>? =
      { FetchVocabulary(c, t, h)() }
    fun progressFetcher(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend () -> VocabProgress? =
      { FetchVocabProgress(c, t, h)() }
    fun refreshChecker(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend () -> Boolean? =
      { EnsureInsightsRefresh(c, t, h)() }
    fun commitPicksCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String, List<String>) -> VocabProgress.Reward? =
      { clusterId, words -> CommitVocabPicks(c, t, h)(clusterId, words) }
    fun commitCutCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String, String) -> VocabProgress.Reward? =
      { clusterId, weak -> CommitCutAction(c, t, h)(clusterId, weak) }
    fun dismissInsightCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String) -> Boolean =
      { clusterId -> DismissInsightAction(c, t, h)(clusterId) == true }
    fun dismissTightenCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String) -> Boolean =
      { id -> DismissTightenAction(c, t, h)(id) == true }
    fun retireVocabCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String, String) -> Boolean =
      { word, kind -> RetireVocabAction(c, t, h)(word, kind) == true }
    fun dueReviewsFetcher(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend () -> List<ReviewItem> =
      { FetchDueReviewsAction(c, t, h)() }
    fun markReviewedCall(c: SupabaseConfig, t: TokenProvider, h: OkHttpClient): suspend (String) -> Boolean =
      { word -> MarkReviewedAction(c, t, h)(word) }
  }
}

package ai.sysalia.windows.billing

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Holds the latest [SupabaseSync.BillingState] so the UI can render it from cache instead of
 * re-fetching each time.
 *
 * Refresh coalescing: if two refreshes race, only the newest's result is applied, so a stale
 * in-flight fetch landing after a fresh one can't clobber the current state. Each refresh is
 * tagged with a generation; a result is applied only if its tag still matches the latest, and
 * [clear] invalidates any in-flight refresh.
 */
class BillingStore(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> SupabaseSync.BillingState?,
) {
    /**
     * The lambda builds a new SupabaseSync on every fetch.
     */
    constructor(
        config: SupabaseConfig,
        tokens: TokenProvider,
        httpClient: OkHttpClient,
        scope: CoroutineScope,
    ) : this(scope, { SupabaseSync(config, tokens, httpClient).fetchBillingState() })

    /**
     * Null until the first successful refresh, and again after clear.
     */
    private val _state = MutableStateFlow<SupabaseSync.BillingState?>(null)
    val state: StateFlow<SupabaseSync.BillingState?> = _state.asStateFlow()

    // Newest launched refresh — cancelled when superseded so a stale fetch is actually
    // aborted, not merely gated out at apply time.
    private var job: Job? = null

    // Bumped on every refresh and every clear. A refresh only applies its result if no newer
    // refresh/clear has happened since it started.
    private val generation = AtomicInteger(0)

    /**
     * Returns the launched Job, so a caller can join it and read [state] after the fetch has
     * finished.
     */
    fun refresh(): Job {
        // Cancelling makes the old fetch throw CancellationException, which runCatching turns into
        // null, so nothing is applied.
        job?.cancel()
        // The tag is taken before launch, so any refresh or clear called after this returns
        // invalidates it.
        val gen = generation.incrementAndGet()
        return scope.launch {
            // Any failure yields null; a superseded refresh is still kept out by the
            // generation check below.
            val result = runCatching { fetch() }.getOrNull()
            // Apply only if nobody refreshed/cleared while we were fetching — so a stale slower
            // fetch can't overwrite the newer (or cleared) state.
            if (result != null && gen == generation.get()) {
                // Only a non-null result is applied; a failed fetch leaves the previous state
                // showing.
                _state.value = result
            }
        }.also { job = it }
    }

    /** Forget the shown state and invalidate any in-flight refresh. */
    fun clear() {
        // Cancel and bump before nulling, so no in-flight result can land after the clear.
        job?.cancel()
        generation.incrementAndGet()
        _state.value = null
    }
}

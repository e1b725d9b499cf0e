package ai.sysalia.windows.billing

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicInteger

/**
 * Referral fetch+cache. Fetches the referral state via
 * [SupabaseSync.fetchReferralState] on the [CoroutineScope] passed at
 * construction and exposes the last successful result as [state].
 *
 * Every [refresh] and [clear] bumps [generation]; [refresh] only writes
 * [_state] back when the generation it started under is still current, so a
 * response from a superseded fetch is dropped.
 */
class ReferralStore internal constructor(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> SupabaseSync.ReferralState,
) {
    /**
     * This lambda builds a new SupabaseSync on every fetch call, so each refresh uses the config,
     * tokens and client as they are now.
     */
    constructor(
        config: SupabaseConfig,
        tokens: TokenProvider,
        httpClient: OkHttpClient,
        scope: CoroutineScope,
    ) : this(
        scope,
        { SupabaseSync(config, tokens, httpClient).fetchReferralState() },
    )

    private val _state = MutableStateFlow<SupabaseSync.ReferralState?>(null)
    val state: StateFlow<SupabaseSync.ReferralState?> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * Bumped on every [refresh] and every [clear]: a fetch only writes back if
     * this still matches the value it started under. [AtomicInteger] because
     * [fetch] may resume on a different thread than the one that bumped it.
     */
    private val generation = AtomicInteger(0)

    /**
     * Re-fetch the referral state, cancelling any previous fetch and bumping
     * [generation] so an earlier, superseded response is discarded. A failed
     * fetch leaves the current [state] unchanged.
     */
    fun refresh(): Job {
        job?.cancel()
        // The generation is bumped before launching. A clear() or newer refresh during the fetch
        // therefore makes this one stale, even if cancel() came too late to stop it.
        val gen = generation.incrementAndGet()
        return scope.launch {
            // runCatching also catches the CancellationException from cancel(). A cancelled or
            // failed fetch gives null here and writes nothing.
            val loaded = runCatching { fetch() }.getOrNull()
            // Both checks must pass. A null result keeps the previous state, and a stale
            // generation discards even a successful result.
            if (loaded != null && gen == generation.get()) _state.value = loaded
        }.also { job = it }
    }

    /**
     * Cancel the in-flight fetch, bump [generation] so its result is never
     * applied, and reset the cache to "nothing to show".
     */
    fun clear() {
        job?.cancel()
        generation.incrementAndGet()
        // State stays null until a later refresh succeeds.
        _state.value = null
    }
}

package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Marks a rehearsal reviewed. */
internal class MarkReviewedAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * term passes through unchanged, and a fresh SupabaseSync is built for every call.
     */
    suspend operator fun invoke(term: String): Boolean =
        SupabaseSync(config, tokens, httpClient).markReviewed(term)
}

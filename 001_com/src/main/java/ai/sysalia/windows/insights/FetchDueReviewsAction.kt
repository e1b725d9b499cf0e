package ai.sysalia.windows.insights

import com.telrivio.core.ReviewItem
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Fetches due rehearsals via the backend. */
internal class FetchDueReviewsAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Builds a fresh SupabaseSync on each call and returns the list exactly as fetchDueReviews
     * gives it.
     */
    suspend operator fun invoke(): List<ReviewItem> =
        SupabaseSync(config, tokens, httpClient).fetchDueReviews()
}

package ai.sysalia.windows.insights

import com.telrivio.core.InsightSet
import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Fetches the insights payload via the backend. */
internal class FetchInsightsAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * A new SupabaseSync is built on each call, so this class keeps no state between fetches.
     */
    suspend operator fun invoke(): InsightSet = SupabaseSync(config, tokens, httpClient).fetchInsights()
}

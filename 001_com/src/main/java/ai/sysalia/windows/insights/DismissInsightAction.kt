package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Dismisses an insight for this user. */
internal class DismissInsightAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Builds a fresh SupabaseSync on each call and returns dismissInsight's Boolean result
     * unchanged.
     */
    suspend operator fun invoke(insightId: String): Boolean? =
        SupabaseSync(config, tokens, httpClient).dismissInsight(insightId)
}

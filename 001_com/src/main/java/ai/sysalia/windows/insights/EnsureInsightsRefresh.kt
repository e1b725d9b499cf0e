package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Asks the server to refresh the insights; returns the server's answer. */
internal class EnsureInsightsRefresh(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Nothing is caught here, so failures surface as exceptions; the Boolean passes through
     * unchanged.
     */
    suspend operator fun invoke(): Boolean? =
        SupabaseSync(config, tokens, httpClient).ensureInsightsRefresh()
}

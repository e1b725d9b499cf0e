package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Dismisses a tighten insight for this user. */
internal class DismissTightenAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Same shape as DismissInsightAction, but calls dismissTighten on a fresh SupabaseSync each
     * time.
     */
    suspend operator fun invoke(insightId: String): Boolean? =
        SupabaseSync(config, tokens, httpClient).dismissTighten(insightId)
}

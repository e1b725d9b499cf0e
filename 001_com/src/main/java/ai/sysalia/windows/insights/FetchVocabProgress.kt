package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.VocabProgress
import okhttp3.OkHttpClient

/** Fetches the user's vocabulary progress. */
internal class FetchVocabProgress(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Each call builds a fresh SupabaseSync from the injected config, tokens and client.
     */
    suspend operator fun invoke(): VocabProgress = SupabaseSync(config, tokens, httpClient).fetchVocabProgress()
}

package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.VocabItem
import okhttp3.OkHttpClient

/** Fetches the user's vocabulary list. */
internal class FetchVocabulary(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Builds a new SupabaseSync on every call; nothing is kept between calls.
     */
    suspend operator fun invoke(): List<VocabItem> = SupabaseSync(config, tokens, httpClient).fetchVocabulary()
}

package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Retire a tracked vocabulary item. */
internal class RetireVocabAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * word and kind pass through unchanged, and a fresh SupabaseSync is built for every call.
     */
    suspend operator fun invoke(word: String, kind: String): Boolean? =
        SupabaseSync(config, tokens, httpClient).retireVocab(word, kind)
}

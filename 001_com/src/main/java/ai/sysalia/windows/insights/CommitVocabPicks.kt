package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.VocabProgress
import okhttp3.OkHttpClient

/** Commits the words picked for an insight and returns the resulting reward. */
internal class CommitVocabPicks(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Words go through as given, with no empty or duplicate check; failures surface as exceptions.
     */
    suspend operator fun invoke(insightId: String, words: List<String>): VocabProgress.Reward? =
        SupabaseSync(config, tokens, httpClient).commitVocabPicks(insightId, words)
}

package ai.sysalia.windows.insights

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import com.telrivio.core.VocabProgress
import okhttp3.OkHttpClient

/** Commits a tighten cut; returns the [VocabProgress.Reward]. */
internal class CommitCutAction(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    /**
     * Builds a fresh SupabaseSync on each call. The reward comes straight from commitCut, with
     * insightId and droppedText passed unchanged.
     */
    suspend operator fun invoke(insightId: String, droppedText: String): VocabProgress.Reward? =
        SupabaseSync(config, tokens, httpClient).commitCut(insightId, droppedText)
}

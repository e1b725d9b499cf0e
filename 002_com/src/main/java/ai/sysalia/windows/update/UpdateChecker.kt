/*
 * Fetches the release manifest over OkHttp and parses it with WindowsRelease.parse. It then hands
 * the result to UpdatePolicy.decide along with the build number supplied at construction. A
 * non-success status, a missing body or an unparseable manifest each returns early.
 */
package ai.sysalia.windows.update

import ai.sysalia.windows.BuildInfo
import com.telrivio.core.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the published `releases/version.json` manifest from Supabase Storage and maps it to an
 * [UpdateDecision]. Returns [UpdateDecision.Unreachable] on any network/parse/unexpected-HTTP
 * problem rather than throwing — an unreachable updater simply does nothing.
 */
class UpdateChecker(
    config: SupabaseConfig,
    private val httpClient: OkHttpClient,
    private val currentBuild: Int = BuildInfo.BUILD,
) {
    /**
     * Trimming trailing slashes keeps a configured URL ending in "/" from producing a double slash
     * before "storage".
     */
    private val manifestUrl: String =
        "${config.url.trimEnd('/')}/storage/v1/object/public/releases/version.json"

    /**
     * execute() blocks the thread, so the call runs under Dispatchers.IO.
     */
    suspend fun check(): UpdateDecision = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(manifestUrl)
                .header("User-Agent", "Dictate/0.1")
                .get()
                .build()
            // use closes the response on every exit, including the early Unreachable returns.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext UpdateDecision.Unreachable
                val body = response.body?.string() ?: return@withContext UpdateDecision.Unreachable
                val release = WindowsRelease.parse(body) ?: return@withContext UpdateDecision.Unreachable
                UpdatePolicy.decide(currentBuild, release)
            }
        } catch (_: Throwable) {
            // Unreachable / offline / parse error / unexpected HTTP → silently treated as unreachable.
            UpdateDecision.Unreachable
        }
    }
}

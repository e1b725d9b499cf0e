package ai.sysalia.windows.update

import com.telrivio.core.SupabaseConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * In-app update check. Fetches the public releases/version.json and asks
 * [UpdatePolicy] whether this build should update. This class does the
 * fetch + decision only and acts on nothing.
 *
 * Fails quiet: any network/parse error or unsuccessful response returns
 * [UpdateDecision.UpToDate].
 *
 * Only the public Supabase URL is used — no key, no auth.
 */
class UpdateChecker(
    config: SupabaseConfig,
    private val httpClient: OkHttpClient,
    private val currentBuild: Int = 1348,
) {
    /**
     * trimEnd stops a trailing slash in the configured URL from producing a double slash.
     */
    private val manifestUrl =
        "${config.url.trimEnd('/')}/storage/v1/object/public/releases/version.json"

    suspend fun check(): UpdateDecision = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(manifestUrl)
                .header("User-Agent", "Dictate/0.1")
                .get()
                .build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext UpdateDecision.UpToDate
                val body = resp.body?.string() ?: return@withContext UpdateDecision.UpToDate
                // Parse or policy exceptions are caught by runCatching and become UpToDate.
                UpdatePolicy.decide(currentBuild, WindowsRelease.parse(body))
            }
        }.getOrDefault(UpdateDecision.UpToDate)
    }
}

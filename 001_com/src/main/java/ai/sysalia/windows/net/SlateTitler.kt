package ai.sysalia.windows.net

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Slate — generate a short title for a note via the Supabase `title-note` edge
 * function.
 */
class SlateTitler(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    private val jsonMedia = "application/json".toMediaType()

    class TitleFailed(message: String) : Exception(message)

    /**
     * The blocking execute() is moved onto the IO dispatcher. A fresh access token is read for
     * every call.
     */
    suspend fun title(text: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("text", text)
        val request = Request.Builder()
            .url("${config.url}/functions/v1/title-note")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("User-Agent", "Dictate/0.1")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        // use closes the response on every path, including the throws below.
        httpClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw TitleFailed("title-note ${resp.code}: ${raw.take(200)}")
            // Malformed JSON or a missing title yields empty, which the blank check turns into
            // TitleFailed. Non-blank titles come back trimmed.
            val title = runCatching { JSONObject(raw).optString("title", "") }.getOrDefault("")
            if (title.isBlank()) throw TitleFailed("title-note returned empty title")
            title.trim()
        }
    }
}

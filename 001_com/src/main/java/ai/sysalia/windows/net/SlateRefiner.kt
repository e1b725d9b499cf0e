package ai.sysalia.windows.net

import com.telrivio.core.DestinationContext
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
 * Slate — server-side note refiner. POSTs a note's text to the Supabase
 * `refine-note` edge function and returns the refined text.
 */
class SlateRefiner(
    private val config: SupabaseConfig,
    private val tokens: TokenProvider,
    private val httpClient: OkHttpClient,
) {
    private val jsonMedia = "application/json".toMediaType()

    class RefineFailed(message: String) : Exception(message)

    /**
     * Runs on the IO dispatcher because execute() blocks the calling thread. It never returns
     * blank text and throws RefineFailed instead.
     */
    suspend fun refine(
        text: String,
        instruction: String? = null,
        transform: String? = null,
        context: DestinationContext? = null,
    ): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("text", text)
        if (transform != null) body.put("transform", transform)
        if (instruction != null) body.put("instruction", instruction)
        // Context is sent only when it reports itself meaningful. Otherwise the key is left out.
        if (context != null && context.isMeaningful) {
            body.put(
                "context",
                JSONObject()
                    .put("kind", context.kind.wire)
                    .put("app", context.app)
                    .put("field", context.field)
                    .put("sample", context.sample),
            )
        }
        val request = Request.Builder()
            .url("${config.url}/functions/v1/refine-note")
            .header("apikey", config.anonKey)
            .header("Authorization", "Bearer ${tokens.accessToken()}")
            .header("User-Agent", "Dictate/0.1")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        httpClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // Error bodies are cut to 200 characters so a large page cannot swamp the message.
            if (!resp.isSuccessful) throw RefineFailed("refine-note ${resp.code}: ${raw.take(200)}")
            // Unparseable JSON and a missing key both become empty, so they fail below like a
            // blank reply.
            val refined = runCatching { JSONObject(raw).optString("text", "") }.getOrDefault("")
            if (refined.isBlank()) throw RefineFailed("refine-note returned empty text")
            refined.trim()
        }
    }
}

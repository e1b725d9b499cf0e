package ai.sysalia.windows.dictation

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.TokenProvider
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the signed-in user's custom transforms from `/rest/v1/user_transforms`
 * and exposes them as a [StateFlow].
 *
 * An injected [scope] the flow refreshes on, plain Supabase REST over the
 * project [httpClient] (auth injected), and sign-out isolation via [clear].
 *
 * **Errors.** Every successful mutation [refresh]es; a failed delete refreshes
 * too, so the list self-heals. A failed save posts `"Couldn't save that
 * transform."` via [onNotify].
 *
 * **Threading.** [refresh] launches on [scope]; the HTTP runs on
 * [Dispatchers.IO]. Observers read [transforms].
 */
class TransformStore(
    private val scope: CoroutineScope,
    /**
     * Fetches the user's rows ordered by `sort_order`. Throws on failure;
     * [refresh] ignores failures.
     */
    private val fetchRows: suspend () -> List<CustomTransform>,
    /** Inserts one row and returns it; throws on failure. */
    private val insertRow: suspend (name: String, prompt: String, sortOrder: Int) -> CustomTransform,
    /** Updates one row's name + prompt; throws on failure. */
    private val patchRow: suspend (id: String, name: String, prompt: String) -> Unit,
    /** Deletes one row; throws on failure. */
    private val deleteRow: suspend (id: String) -> Unit,
    /** Posts a short inline message (validation / failure). */
    private val onNotify: (String) -> Unit = {},
) {
    /** Production constructor wiring the four closures to a [Postgrest]
     *  client over the project [httpClient] (auth injected). */
    constructor(
        config: SupabaseConfig,
        tokens: TokenProvider,
        httpClient: OkHttpClient,
        scope: CoroutineScope,
        onNotify: (String) -> Unit = {},
    ) : this(
        scope = scope,
        fetchRows = { Postgrest(config, tokens, httpClient).list() },
        insertRow = { name, prompt, sortOrder -> Postgrest(config, tokens, httpClient).insert(name, prompt, sortOrder) },
        patchRow = { id, name, prompt -> Postgrest(config, tokens, httpClient).patch(id, name, prompt) },
        deleteRow = { id -> Postgrest(config, tokens, httpClient).delete(id) },
        onNotify = onNotify,
    )

    private val _transforms = MutableStateFlow<List<CustomTransform>>(emptyList())
    val transforms: StateFlow<List<CustomTransform>> = _transforms.asStateFlow()

    /** The latest refresh launch; cancelled when a new refresh starts or on
     *  [clear]. */
    private var job: Job? = null

    /** The stale-fetch guard's token: bumped by [refresh] and [clear]; a fetch
     *  publishes only if its token is still current when it completes (a case
     *  the cancel can't reach mid-`fetchRows`). */
    private val generation = AtomicInteger()

    /** Fetch the list. A failed fetch leaves the current list unchanged.
     *  Cancel-and-replace: a newer refresh supersedes the in-flight one, and a
     *  completion that lost the race to a newer refresh or a [clear] does not
     *  publish. [create]/[update]/[delete] re-[refresh] after each mutation so
     *  the list reflects the user's change. */
    fun refresh(): Job {
        job?.cancel()
        // The token is taken before launching. A refresh started later always holds a higher
        // number, so only the newest one can pass the check below.
        val gen = generation.incrementAndGet()
        return scope.launch {
            // `runCatching` also catches the cancellation of a superseded launch. A cancelled
            // fetch therefore ends here through the null path, the same way a failed fetch does.
            val rows = runCatching { fetchRows() }.getOrNull() ?: return@launch
            if (gen != generation.get()) return@launch // superseded or cleared mid-fetch
            // The server already orders by `sort_order`, and this re-sort keeps the list ordered
            // either way. `sortedBy` is stable, so rows with equal `sortOrder` keep the server's
            // order.
            _transforms.value = rows.sortedBy { it.sortOrder }
        }.also { job = it }
    }

    /** True once the user has [MAX_TRANSFORMS] custom transforms. */
    val capReached: Boolean get() = _transforms.value.size >= MAX_TRANSFORMS

    /** Create a transform; returns `true` once the save landed (after the
     *  refresh that adds it), `false` if empty, at the cap, or the insert
     *  failed. The cap is checked locally; a cap error reported by the server
     *  posts the same message. A failed save posts via [onNotify]. */
    suspend fun create(name: String, prompt: String): Boolean {
        // The trimmed strings are what get validated and saved. A name of only spaces counts as
        // empty.
        val n = name.trim()
        val p = prompt.trim()
        if (n.isEmpty() || p.isEmpty()) {
            onNotify("Give the transform a name and a prompt.")
            return false
        }
        // This checks the local list, which can lag the server. A server-side rejection is mapped
        // to the same message through `isCapError`.
        if (capReached) {
            onNotify("You can have up to $MAX_TRANSFORMS custom transforms.")
            return false
        }
        // The next order is one past the highest existing `sortOrder`. For orders 0, 2 and 5 it is
        // 6; for an empty list it is 0. Gaps left by deletes are never refilled.
        val nextOrder = (_transforms.value.maxOfOrNull { it.sortOrder } ?: -1) + 1
        // `return false` inside `onFailure` exits `create` itself, because `onFailure` is inline.
        // Execution only reaches the refresh after a successful insert.
        runCatching { insertRow(n, p, nextOrder) }.onFailure { e ->
            onNotify(
                if (isCapError(e)) "You can have up to $MAX_TRANSFORMS custom transforms."
                else "Couldn't save that transform."
            )
            return false
        }
        refresh().join() // await the refresh so the saved row is in the list
        return true
    }

    /** Rename + re-prompt an existing transform; same local pre-validation
     *  and return contract as [create]. */
    suspend fun update(id: String, name: String, prompt: String): Boolean {
        val n = name.trim()
        val p = prompt.trim()
        if (n.isEmpty() || p.isEmpty()) {
            onNotify("Give the transform a name and a prompt.")
            return false
        }
        // As in `create`, `return false` leaves `update` without refreshing.
        runCatching { patchRow(id, n, p) }.onFailure {
            onNotify("Couldn't save that transform.")
            return false
        }
        refresh().join()
        return true
    }

    /** Delete a transform. The row is filtered out of the list *before* the
     *  call, so the removal shows at once; a failed delete posts
     *  `"Couldn't delete that transform."` via [onNotify] and self-heals via
     *  the refresh. Returns whether the delete call succeeded. */
    suspend fun delete(id: String): Boolean {
        // Optimistic pre-removal: hide the row before the delete round trip.
        _transforms.value = _transforms.value.filterNot { it.id == id }
        // The `Result` is kept rather than returned early, so the refresh below runs on both
        // success and failure.
        val ok = runCatching { deleteRow(id) }
        if (ok.isFailure) onNotify("Couldn't delete that transform.")
        refresh().join() // success — gone; failure — the row comes back
        return ok.isSuccess
    }

    /** Lookup by id. */
    fun byId(id: String): CustomTransform? =
        _transforms.value.firstOrNull { it.id == id }

    /** Sign-out isolation: drop the last user's transforms and cancel any
     *  in-flight fetch. The generation bump closes the window the cancel
     *  can't: a fetch already past `fetchRows` must not overwrite the cleared
     *  list. */
    fun clear() {
        job?.cancel()
        // The bump comes before emptying the list. A fetch that compares its token after this
        // point sees a mismatch and leaves the cleared list alone.
        generation.incrementAndGet()
        _transforms.value = emptyList()
    }

    private companion object {
        /** Maximum number of custom transforms per user. */
        const val MAX_TRANSFORMS = 8

        /**
         * This matches a case-insensitive substring of the exception message. For an `HttpError`,
         * that message carries only the first 200 characters of the response body, so the server's
         * "cap reached" text must fall within them.
         */
        fun isCapError(t: Throwable): Boolean =
            t.message?.contains("cap reached", ignoreCase = true) == true
    }

    /**
     * Postgrest access for `user_transforms`. GET orders `sort_order.asc`;
     * POST inserts with `Prefer: return=representation` so it can parse the
     * new row; PATCH takes `Prefer: return=minimal`.
     * Non-2xx throws [HttpError].
     */
    private class Postgrest(
        private val config: SupabaseConfig,
        private val tokens: TokenProvider,
        private val httpClient: OkHttpClient,
    ) {
        private val jsonMedia = "application/json".toMediaType()
        private val base = "${config.url}/rest/v1/user_transforms"

        suspend fun list(): List<CustomTransform> = withContext(Dispatchers.IO) {
            val req = authed(Request.Builder().url("$base?select=id,name,prompt,sort_order&order=sort_order.asc")).get().build()
            httpClient.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // The body is read before the status check so the error message includes the
                // server's text.
                if (!resp.isSuccessful) throw HttpError(resp.code, raw)
                parse(raw)
            }
        }

        suspend fun insert(name: String, prompt: String, sortOrder: Int): CustomTransform = withContext(Dispatchers.IO) {
            // The row is sent as a one-element array. With `return=representation` the reply is
            // also an array, which is why the first parsed row is taken.
            val body = JSONArray().put(
                JSONObject().put("name", name).put("prompt", prompt).put("sort_order", sortOrder)
            )
            val req = authed(Request.Builder().url(base))
                .header("Prefer", "return=representation")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            httpClient.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw HttpError(resp.code, raw)
                (parse(raw).firstOrNull() ?: throw HttpError(resp.code, "insert returned no row"))
            }
        }

        suspend fun patch(id: String, name: String, prompt: String) {
            withContext(Dispatchers.IO) {
                // `updated_at` is set from the client clock as an ISO-8601 UTC string.
                val body = JSONObject().put("name", name).put("prompt", prompt)
                    .put("updated_at", Instant.now().toString())
                // The id is URL-encoded into the `eq.` filter, so the request targets only the row
                // with that exact id.
                val req = authed(Request.Builder().url("$base?id=eq.${URLEncoder.encode(id, "UTF-8")}"))
                    .header("Prefer", "return=minimal")
                    .patch(body.toString().toRequestBody(jsonMedia))
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val s = resp.body?.string().orEmpty()
                        throw HttpError(resp.code, s)
                    }
                }
            }
        }

        suspend fun delete(id: String) {
            withContext(Dispatchers.IO) {
                val req = authed(Request.Builder().url("$base?id=eq.${URLEncoder.encode(id, "UTF-8")}"))
                    .delete()
                    .build()
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val s = resp.body?.string().orEmpty()
                        throw HttpError(resp.code, s)
                    }
                }
            }
        }

        /**
         * The token is fetched on every request, so each call carries whatever token is current at
         * that moment.
         */
        private suspend fun authed(builder: Request.Builder): Request.Builder =
            builder.header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${tokens.accessToken()}")
                .header("User-Agent", "Dictate/0.1")

        /** Parses a JSON array of rows; malformed JSON yields an empty list and
         *  rows without an id are skipped. */
        private fun parse(raw: String): List<CustomTransform> {
            val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
            // Entries that are not JSON objects are dropped. A missing `sort_order` becomes 0, and
            // missing name or prompt becomes empty.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id", "").ifEmpty { return@mapNotNull null }
                CustomTransform(
                    id = id,
                    name = o.optString("name", ""),
                    prompt = o.optString("prompt", ""),
                    sortOrder = o.optInt("sort_order", 0),
                )
            }
        }
    }

    // The body is cut to 200 characters to keep the message short. `isCapError` searches only this
    // text.
    private class HttpError(val code: Int, body: String) :
        Exception("user_transforms $code: ${body.take(200)}")
}

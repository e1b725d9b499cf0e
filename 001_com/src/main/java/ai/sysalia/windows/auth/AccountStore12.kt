package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Set the status of a recurring language fact. Returns false on any
 *  failure. */
suspend fun accountStore12(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    id:     String,
    status: String,
): Boolean {
    // Every Throwable collapses into false, so callers cannot tell one kind of failure from
    // another.
    return try { SupabaseSync(config, tokens, httpClient).setUserFactStatus(id, status); true } catch (e: Throwable) { false }
}

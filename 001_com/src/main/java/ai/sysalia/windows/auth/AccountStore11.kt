package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Update a recurring language fact and its evidence. Returns false on any
 *  failure. */
suspend fun accountStore11(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    id:   String,
    fact: String,
    ev:   List<SupabaseSync.UserFact.Evidence>,
): Boolean {
    // True only means updateUserFact returned without throwing; every Throwable becomes false and
    // its cause is dropped.
    return try { SupabaseSync(config, tokens, httpClient).updateUserFact(id, fact, ev); true } catch (e: Throwable) { false }
}

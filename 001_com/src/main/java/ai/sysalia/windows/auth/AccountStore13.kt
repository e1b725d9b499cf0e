package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Manually add a recurring language fact to the account profile. Returns
 *  false on any failure. */
suspend fun accountStore13(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
    fact: String,
    category: String,
): Boolean {
    return try {
        // Whatever insertUserFact returns is discarded; true below only means the insert did not
        // throw.
        SupabaseSync(config, tokens, httpClient).insertUserFact(fact, category)
        true
    } catch (e: Throwable) {
        false
    }
}

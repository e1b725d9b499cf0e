package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Request a profile audit for the current user. Returns false on any
 *  failure. */
suspend fun accountStore15(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): Boolean {
    return try {
        // A new SupabaseSync is built on each call, so none of its state carries over between
        // requests.
        SupabaseSync(config, tokens, httpClient).requestProfileAudit()
        true
    } catch (e: Throwable) {
        false
    }
}

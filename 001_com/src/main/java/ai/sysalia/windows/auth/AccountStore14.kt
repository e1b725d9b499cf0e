package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Rebuild the signed-in user's profile. Returns false on any failure. */
suspend fun accountStore14(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): Boolean {
    return try {
        // Any result of rebuildOwnProfile is ignored; success means only that the call did not
        // throw.
        SupabaseSync(config, tokens, httpClient).rebuildOwnProfile()
        true
    } catch (e: Throwable) {
        false
    }
}

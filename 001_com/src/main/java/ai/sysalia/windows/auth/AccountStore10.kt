package ai.sysalia.windows.auth

import com.telrivio.core.SupabaseConfig
import com.telrivio.core.SupabaseSync
import com.telrivio.core.TokenProvider
import okhttp3.OkHttpClient

/** Fetch the account's recurring language facts. */
suspend fun accountStore10(
    config:     SupabaseConfig,
    tokens:     TokenProvider,
    httpClient: OkHttpClient,
): List<SupabaseSync.UserFact> = SupabaseSync(config, tokens, httpClient).fetchUserFacts()

package ai.sysalia.windows.dictation

import ai.sysalia.windows.auth.SessionStore
import ai.sysalia.windows.auth.SupabaseAuthApi
import ai.sysalia.windows.auth.WindowsSessionManager

import com.telrivio.core.BackendProvider
import com.telrivio.core.SupabaseAuth
import com.telrivio.core.SupabaseConfig

import okhttp3.OkHttpClient

/**
 * Composition root for the hosted-backend spine: Supabase auth, the persisted
 * [WindowsSessionManager], and the [BackendProvider], all sharing one HTTP client.
 */
object Backend {
    data class Wiring(
        val session: WindowsSessionManager,
        val provider: BackendProvider,
        val httpClient: OkHttpClient,
    )

    fun create(config: SupabaseConfig, store: SessionStore): Wiring {
        /**
         * This one client is handed to auth and the provider alike, so both share its connection
         * pool.
         */
        val http = OkHttpClient()
        val auth = SupabaseAuth(config, http)
        /**
         * The provider takes this session, so it must be built first.
         */
        val session = WindowsSessionManager(SupabaseAuthApi(auth), store)
        val provider = BackendProvider(config, session, http)
        /**
         * The client is returned so callers can reuse it instead of making a second one.
         */
        return Wiring(session, provider, http)
    }
}

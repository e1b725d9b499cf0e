package ai.sysalia.windows.auth

import com.telrivio.core.AuthSession
import com.telrivio.core.DictateException
import com.telrivio.core.TokenProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the signed-in [AuthSession] on Windows.
 *
 * [AuthApi] talks to the server; this class layers the session handling on top:
 *
 *  - keep the signed-in [AuthSession] and expose it as a [StateFlow] so the UI
 *    reacts to sign-in / sign-out;
 *  - mirror the whole session to disk via [SessionStore] so it survives restarts;
 *  - implement [TokenProvider] so callers can attach a valid access token to
 *    every request and recover from a 401.
 *
 * ### Concurrency
 * Two callers can both see an expired access token and ask for a fresh one at
 * the same time. Without care both would refresh with the SAME refresh token.
 * [refreshMutex] serializes the refresh so only ONE request hits the server and
 * the other waiter reuses its result (see [accessToken]). Every session mutation
 * funnels through [setSession], which holds the mutex and persists, so a
 * sign-out can never be overwritten by an in-flight refresh that resolves
 * afterwards.
 */
class WindowsSessionManager(
    private val api: AuthApi,
    private val store: SessionStore,
) : TokenProvider {

    // Serializes all session mutations + refresh resolution. A coroutine Mutex
    // (not synchronized) so the suspend network calls inside don't block threads.
    private val refreshMutex = Mutex()

    /**
     * The stored session is read once, at construction, on the constructing thread.
     */
    private val _session = MutableStateFlow(store.load())

    /** Current signed-in session, or null when signed out. UI binds to this. */
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    /** True when a session is held. */
    val isSignedIn: Boolean get() = _session.value != null

    // ── sign-in / sign-out ───────────────────────────────────────────────

    /** Step 1 of code sign-in: ask the server to email a sign-in code. */
    suspend fun requestCode(email: String) {
        api.requestCode(email)
    }

    /** Step 2: verify the code, store the returned session. */
    suspend fun verifyCode(email: String, code: String) {
        val s = api.verifyCode(email, code)
        // Goes through setSession, so a new sign-in waits for any in-flight refresh and is not
        // overwritten by it.
        setSession(s)
    }

    /** Password sign-in. */
    suspend fun signInWithPassword(email: String, password: String) {
        val s = api.signInWithPassword(email, password)
        setSession(s)
    }

    /** Drop the session locally. */
    suspend fun signOut() {
        setSession(null)
    }

    /**
     * Account deletion. Asks the server to delete the account for the current
     * session; on success the local session is dropped. Returns `true` when the
     * server call succeeded, `false` when signed out or the call failed.
     */
    suspend fun deleteAccount(): Boolean {
        // Snapshot taken outside the lock; the delete call uses this session even if a refresh
        // replaces it meanwhile.
        val s = _session.value ?: return false
        // Any failure, whatever its type, yields false and keeps the local session.
        val ok = runCatching { api.deleteAccount(s) }.isSuccess
        if (ok) setSession(null)
        return ok
    }

    // ── TokenProvider ────────────────────────────────────────────────────

    /**
     * Valid access token: the stored one if unexpired, else refresh (deduped via
     * [refreshMutex] so two waiters share ONE refresh). Throws if signed out or
     * the refresh fails.
     */
    override suspend fun accessToken(): String {
        val current = _session.value ?: throw IllegalStateException("not signed in")
        // Lock-free fast path: an unexpired token needs no refresh, so callers are not serialized.
        if (!current.isExpired) return current.accessToken
        return refreshMutex.withLock {
            // Re-check under the lock: a caller that held the lock before us may
            // have just refreshed, in which case reuse its token.
            val again = _session.value ?: throw IllegalStateException("not signed in")
            if (!again.isExpired) return@withLock again.accessToken
            val refreshed = try {
                api.refresh(again)
            } catch (e: DictateException.Http) {
                // Only a rejected refresh token (400/401/403) means the session is
                // dead. On other errors keep the session and surface the error for
                // this call; the next call re-attempts the refresh.
                if (e.status == 400 || e.status == 401 || e.status == 403) persist(null)
                throw e
            }
            // Persisting before the lock is released lets the next waiter's re-check find an
            // unexpired token and skip its own refresh.
            persist(refreshed)
            refreshed.accessToken
        }
    }

    /**
     * Called after a request with [rejectedAccessToken] got 401. If the stored
     * token still matches, refresh to replace it; otherwise return the current one.
     * Same dedupe guarantee as [accessToken]: a burst of 401s shares one refresh.
     */
    override suspend fun refreshAfterUnauthorized(rejectedAccessToken: String): String? =
        refreshMutex.withLock {
            val current = _session.value ?: throw IllegalStateException("not signed in")
            // Compared under the lock, so a burst of 401s carrying the same old token triggers
            // only one refresh; the rest get the replacement.
            if (current.accessToken != rejectedAccessToken) {
                // The token was already replaced since it was sent; hand back the
                // current one instead of a wasted refresh.
                return@withLock current.accessToken
            }
            val refreshed = try {
                api.refresh(current)
            } catch (e: DictateException.Http) {
                // Same policy as accessToken(): clear only on a rejected refresh
                // token (400/401/403); keep the session on other errors.
                if (e.status == 400 || e.status == 401 || e.status == 403) persist(null)
                throw e
            }
            persist(refreshed)
            refreshed.accessToken
        }

    // ── plumbing ─────────────────────────────────────────────────────────

    /** All mutations funnel here, under the refresh mutex, and persist. */
    private suspend fun setSession(s: AuthSession?) {
        refreshMutex.withLock { persist(s) }
    }

    /**
     * Takes no lock itself; every caller already holds refreshMutex, which keeps the flow value
     * and the stored copy changing together.
     */
    private fun persist(s: AuthSession?) {
        // The flow is updated before the store, so if save throws, the in-memory session has
        // already changed.
        _session.value = s
        store.save(s)
    }
}

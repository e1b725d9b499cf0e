package ai.sysalia.windows.auth

import com.telrivio.core.AuthSession

/**
 * The server side of sign-in, as [WindowsSessionManager] uses it. [SupabaseAuthApi] is the
 * production implementation; tests can supply their own.
 */
interface AuthApi {
    /** Ask the server to email a sign-in code to [email]. */
    suspend fun requestCode(email: String)

    /** Exchange an emailed code for a session. */
    suspend fun verifyCode(email: String, code: String): AuthSession

    /** Trade the refresh token of [current] for a fresh session. */
    suspend fun refresh(current: AuthSession): AuthSession

    /** Password sign-in. */
    suspend fun signInWithPassword(email: String, password: String): AuthSession

    /** Delete the account that [session] belongs to. */
    suspend fun deleteAccount(session: AuthSession)
}

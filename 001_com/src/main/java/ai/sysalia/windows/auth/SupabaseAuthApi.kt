package ai.sysalia.windows.auth

import com.telrivio.core.AuthSession
import com.telrivio.core.SupabaseAuth

/** [AuthApi] backed by the multiplatform [SupabaseAuth]. */
class SupabaseAuthApi(private val auth: SupabaseAuth) : AuthApi {
    /**
     * Each call forwards unchanged to [SupabaseAuth], so its results and exceptions reach callers
     * as they are.
     */
    override suspend fun requestCode(email: String) = auth.requestCode(email)
    override suspend fun verifyCode(email: String, code: String): AuthSession =
        auth.verifyCode(email, code)
    override suspend fun refresh(current: AuthSession): AuthSession = auth.refresh(current)
    override suspend fun signInWithPassword(email: String, password: String): AuthSession =
        auth.signInWithPassword(email, password)
    override suspend fun deleteAccount(session: AuthSession) = auth.deleteAccount(session)
}

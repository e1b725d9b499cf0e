package ai.sysalia.windows.auth

import com.telrivio.core.AuthSession

/** Where the signed-in [AuthSession] is persisted. */
interface SessionStore {
    /**
     * A null result means no signed-in session is available.
     */
    fun load(): AuthSession?
    fun save(session: AuthSession?)   // null session = signed out (clear)
}
